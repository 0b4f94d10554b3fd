package com.jalvino.android.bmp.holders;

import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalvino.android.bmp.widgets.CheckButton;

/**
 * Per-row state for a product entry. It holds a CheckButton for adding in place of the amount and
 * purchase fields.
 */
public class UniqueProductHolder {
    /**
	 * id продукта
	 * */
	public long id;
	/**
	 * имя продукта
	 * */
	public TextView name;
	/**
	 * номер группы на которую ссылается данный продукт
	 * */
	public int group;
	/**
	 * кнопка добаления продукта
	 * */
	public CheckButton need_adding_marker;
	/**
	 * связанное с продуктом меню - крап, лапочка, волшебная палочка
	 * */
	public RelativeLayout menu;
	/**
	 * Кнопка удаления элемента
	 * */
	public View delete;
	/**
	 * Кнопка редактирования элемента
	 * */
	public View edit;
	/**
	 * Разделитель
	 * */
	public View separator;
}
