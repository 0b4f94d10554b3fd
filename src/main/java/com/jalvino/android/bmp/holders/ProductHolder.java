package com.jalvino.android.bmp.holders;

import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

/**
 * Per-row state for a product list item: the views found once, plus the product's id, flags and
 * group. The group stays 0 until assigned.
 */
public class ProductHolder {
    public long id;
    /**
	 * индикатор - 0 не в покупках, 1 в покупках.
	 * */
	public boolean isPurchased;
    /**
	 * номер группы на которую ссылается данный продукт
	 * */
	public int group = 0;
    /**
	 * обозначение продукта - разделитель/продукт
	 * */
	public boolean isSeparator;
    /**
	 * имя продукта
	 * */
	public TextView name;
    /**
	 * количество потребляемое продуктом
	 * */
	public TextView amount;
    /**
	 * связанное с продуктом меню - крап, лапочка, волшебная палочка
	 * */
	public RelativeLayout menu;
    /**
	 * иконки группы
	 * */
	public ImageView group_marker;
    /**
	 * иконки разделителя
	 * */
	public ImageView item_separator;
    /**
	 * Кнопка удаления элемента
	 * */
	public View delete;
    /**
	 * Кнопка редактирования элемента
	 * */
	public View edit;
    /**
	 * признак кто-то поменял название или количество
	 * */
	public boolean isChanged;

}
