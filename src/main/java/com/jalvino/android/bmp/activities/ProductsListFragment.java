/*
 * Shows the products of one list, whose id comes from the arguments set by newInstance, and
 * handles the gestures on it. Tapping a product toggles its purchased state with a short slide.
 * Long-pressing a product lays an inline edit/delete menu over the row, and long-pressing the
 * header turns the list name into an editor. Most gestures first call hidePanels, which closes the
 * activity's panels, the product menu and the name editor, and a gesture that closed something
 * does nothing more. Three broadcast receivers, registered in onCreateView and unregistered in
 * onDestroyView, refresh the rows, the sync icon and the title color. Data changes go through the
 * DataProxy singleton, and the screen is then redrawn with updateAdapter.
 */
package com.jalvino.android.bmp.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.TransitionDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.jalvino.android.bmp.adapters.ProductsListAdapter;
import com.jalvino.android.bmp.config.Config;
import com.jalvino.android.bmp.database.DataProxy;
import com.jalvino.android.bmp.holders.ProductHolder;
import com.jalvino.android.bmp.managers.AppManager;
import com.jalvino.android.bmp.managers.GA;
import com.jalvino.android.bmp.managers.Logger;
import com.jalvino.bmap.pro.R;

public class ProductsListFragment extends Fragment 
		implements View.OnClickListener, View.OnLongClickListener,  
		TextView.OnEditorActionListener, AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener,
		AbsListView.OnScrollListener, View.OnTouchListener
{
	/**
	 * Put between name and amount when a product is opened for editing. For example, name "Milk"
	 * and amount "2 l" give "Milk : 2 l", and with no amount the text still ends with the
	 * separator.
	 */
	private static final String LONG_PRODUCT_SEPARATOR = " : ";
	
	/**
	 * Read from the arguments in onActivityCreated and stays 0 until then.
	 */
	private long     		_listId;
    
    private View 			_title;
    private RelativeLayout 	_btnListMenu;
    private ImageButton 	_uniqueButton;

    private ViewSwitcher 	_listNameSwitcher;
    private TextView       	_listNameTV;
    private EditText       	_listNameET;
    private ImageView		_listStatusIcon;
    
    private InputMethodManager 		_imm;
    private LayoutInflater 			_inflater;
    private ProductsListAdapter  	_adapter;
    private ListView        		_list;
    
    /**
     * Its text holds the unfinished name of a new product, which is passed to the input panel as
     * the starting text and cleared by resetNewProductName.
     */
    private TextView		_btn_new_item;
    /**
     * Group of that unfinished product, stored together with its text by saveNewProductCash.
     */
    private int				_addedProductGroup = 0;
    
    private AppManager _appManager   = AppManager.instance;
    
    /**
     * Row currently showing the inline product menu, or null. At most one row has the menu,
     * because showing it first hides the previous one.
     */
    private View _itemWithMenu; //  product with menu
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        _inflater = inflater;
        
        View view = inflater.inflate(R.layout.list, container, false);
        view.setOnClickListener(this);

        // switcher
        _listNameSwitcher = (ViewSwitcher) view.findViewById(R.id.list_header_switcher);
        _listNameSwitcher.setOnClickListener(this);
        _listNameSwitcher.setOnLongClickListener(this);
        _listNameSwitcher.setOnTouchListener(this);
        
        _listStatusIcon = (ImageView) view.findViewById(R.id.header_status_icon);
        
        _listNameTV = (TextView) view.findViewById(R.id.list_name_tv);
        
        _listNameET = (EditText) view.findViewById(R.id.list_name_et);
        // With IME_ACTION_NONE there is no Done key, so saving the name then depends on the Enter
        // key or a null-event path in onEditorAction.
        _listNameET.setImeOptions(_appManager.getPreference().isKindle()?
        		EditorInfo.IME_ACTION_NONE: EditorInfo.IME_ACTION_DONE);
        _listNameET.setOnEditorActionListener(this);

        _list = (ListView) view.findViewById(R.id.list);
        // No dividers and a transparent cache color hint leave row spacing and backgrounds to the
        // row layouts.
        _list.setDividerHeight(0);
        _list.setCacheColorHint(0);
        _list.setFastScrollEnabled(true);
        _list.setOnItemClickListener(this);
        _list.setOnItemLongClickListener(this);
        _list.setOnScrollListener(this);
        
        // buttons
        _btnListMenu = (RelativeLayout) view.findViewById(R.id.list_menu_button);
        _btnListMenu.setOnClickListener(this);
        _btnListMenu.setOnTouchListener(this);
        
        _title = view.findViewById(R.id.list_title);
        
        _uniqueButton = (ImageButton) view.findViewById(R.id.list_btn_unique_list);
        _uniqueButton.setOnClickListener(this);
        _uniqueButton.setOnTouchListener(this);
        
        ImageButton ibtn = (ImageButton) view.findViewById(R.id.list_btn_settings_menu);
        ibtn.setOnClickListener(this);
        ibtn.setOnTouchListener(this);
        
        _btn_new_item = (TextView) view.findViewById(R.id.list_btn_new_item);
        _btn_new_item.setOnClickListener(this);
        
        // others
        getActivity().registerReceiver(onChangedProduct, 
        		new IntentFilter(Config.INTENT_ACTION_PRODUCT_CHANGED));
        // These registrations are matched one for one by unregisterReceiver in onDestroyView. An
        // extra create or a missing destroy would leave a receiver registered or make
        // unregistering throw.
        getActivity().registerReceiver(syncBroadcastReceiver, 
                new IntentFilter(Config.INTENT_ACTION_SYNC_RESPONSE));
        getActivity().registerReceiver(onNeedUpdateTitle, 
        		new IntentFilter(Config.INTENT_ACTION_UPDATE_TITLE));
        
        // Starts with no activity panel, product menu or name editor left open.
        hidePanels();
        return view;
    }
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) 
    {
    	super.onActivityCreated(savedInstanceState);

        _imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        
        _listId = getArguments().getLong(Config.INTENT_EXTRA_KEY_LIST_ID);
        // The adapter is created here but only filled by updateAdapter, which runs from onResume.
        _adapter = new ProductsListAdapter(getActivity());
        _list.setAdapter(_adapter);
    }
 
    public ProductsListAdapter getListAdapter() 
    {
		return _adapter;
	}
    
    @Override
    public void onResume() 
    {
        super.onResume();
        
        updateListName();
        updateAdapter();
        updateTitle();
        updateListStatusIcon();
        
        _uniqueButton.setEnabled(true);
    }
    
    public void updateListStatusIcon()
    {       
        if (Config.APP_IS_PRO() && _listStatusIcon != null)
        {
            // A sync error takes precedence over the shared-list icon. Outside the PRO build this
            // method leaves the icon as the layout sets it.
            int syncStatusCode = _appManager.getPreference().getLastSyncStatusCode();
            
            // 201 and 200 are successful responses, -100 means there was no data to sync
            boolean syncError = syncStatusCode != Config.CODE_CREATED && 
                    syncStatusCode != Config.CODE_OK &&
                    syncStatusCode != Config.CODE_SYNC_NOT_DATA;
        
            if (syncError)
            {
                _listStatusIcon.setImageResource(R.drawable.icon_sync_error);
                _listStatusIcon.setVisibility(View.VISIBLE);
            }
            else if (DataProxy.getInstance().listIsShared(_listId))
            {
                _listStatusIcon.setImageResource(R.drawable.ic_menu_cc);
                _listStatusIcon.setVisibility(View.VISIBLE);
            }
            else
                _listStatusIcon.setVisibility(ImageView.GONE);
        }
    }
    
    @Override
    public void onDestroyView()
    {
    	super.onDestroyView();
    	// The adapter is detached before the receivers are removed, so the view is torn down in
    	// the reverse order of its setup.
    	_list.setAdapter(null);
    	getActivity().unregisterReceiver(onChangedProduct);
        getActivity().unregisterReceiver(syncBroadcastReceiver);
        getActivity().unregisterReceiver(onNeedUpdateTitle);
        _inflater = null;
    }
    
    /**
     * Closes every panel and drops any cached new-product text before the list is left.
     */
    public void preparationForClosing()
    {
    	hidePanels();
    	resetNewProductName();
    }
    
    private void updateListName()
    {
        if (_listNameTV != null)
            _listNameTV.setText(DataProxy.getInstance().getListName(_listId));
    }
    
    private void updateTitle()
    {
    	if (_title != null && getActivity() != null)
    	{
    		// The header color follows the list's position in ProductsListActivity, which Config
    		// maps to a color resource.
    		int index = ((ProductsListActivity) getActivity()).getListPosition(_listId);
    		int color = getActivity().getResources().getColor(Config.getListTitleColor(index));
    		_title.setBackgroundColor(color);
    	}
    }
    
    /**
     * Also refreshes the list name and sync icon, so every product change redraws the header too.
     * The adapter is null until onActivityCreated, in which case only the log line runs.
     */
    protected void updateAdapter()
    {
        updateListName();
        updateListStatusIcon();
        if (_adapter == null)
        {
        	Logger.d("ProductsListFragment.updateAdapter() adapter is null");
        }
        else
        {
        	_adapter.update(_listId);
        }
    }

    public static ProductsListFragment newInstance(long listId) 
    {
    	ProductsListFragment fragment = new ProductsListFragment();
    	Bundle bundle = new Bundle();
    	bundle.putLong(Config.INTENT_EXTRA_KEY_LIST_ID, listId);
		fragment.setArguments(bundle);
		return fragment;
	}

    // ---------------------------------
    //  List experience
    // ---------------------------------
    @Override
    public void onItemClick(AdapterView<?> listView, View itemView, int position, long id) 
    {
    	// A tap that closed a panel is used up and does not change the product, and separator rows
    	// never toggle.
    	if(!hidePanels())
    	{
    		ProductHolder holder = (ProductHolder) itemView.getTag();
	    	if (!holder.isSeparator)
	    	{
	            Animation animation;
	            // The result of purchaseProduct picks the direction: true plays top_to_down and
	            // reports true to analytics, and false plays down_to_top and reports false.
	            if (DataProxy.getInstance().purchaseProduct(holder.id)) 
	            {
	                animation = AnimationUtils.loadAnimation(
	                        getActivity(), R.anim.top_to_down);
	                GA.itemsPurchase(true);
	            } 
	            else {
	                animation = AnimationUtils.loadAnimation(
	                        getActivity(), R.anim.down_to_top);
	                GA.itemsPurchase(false);
	            }
	            animation.setDuration(200);
	            holder.amount.startAnimation(animation);
	            holder.group_marker.startAnimation(animation);
	            holder.name.startAnimation(animation);
	
	            // The adapter reloads only after the 200 ms slide, so the row moves to its new
	            // place once the animation has played, and the Handler posts to the thread that
	            // created it.
	            final long duration = animation.getDuration();
	            new Handler().postDelayed(new Runnable() {
	                @Override public void run() {
	                    updateAdapter();
	                }
	            }, duration);
	    	}
		}
    }
    
    private ProductsListActivity getMainActivity()
    {
    	return (ProductsListActivity) getActivity();
    }
    
    @Override
    public boolean onItemLongClick(AdapterView<?> listView, View itemView, int position, long id) {
    // This checks only the activity's panels and the name editor, not the product menu, because
    // the press itself toggles that menu. Pressing the row that already shows the menu hides it,
    // and any other row moves the menu there. True is returned in every case, so no item click
    // follows the long press.
    if (!getMainActivity().hidePanels())
    {
        if(!saveListName())
        {
            ProductHolder holder = (ProductHolder) itemView.getTag();
            if(holder != null && !holder.isSeparator)
            {
                boolean isNeedShow = _itemWithMenu == null || !_itemWithMenu.equals(itemView);
                switchProductMenu(itemView, isNeedShow);
            }
        }
    }
        return true;
    }
    
    @Override
    public boolean onTouch(View view, MotionEvent event) {
		// Gives press feedback by running a TransitionDrawable forward on press and back on
		// release or cancel, so every view given this listener needs such a background. For the
		// header switcher it is the list menu button's background that animates. Returning false
		// lets click and long-click listeners still fire.
		if (view.isEnabled())
		{
			TransitionDrawable td = null;
			switch (view.getId()) {
			case R.id.list_header_switcher:
				td = (TransitionDrawable) _btnListMenu.getBackground();
				break;
			default:
				td = (TransitionDrawable) view.getBackground();
				break;
			}

			switch (event.getAction())
	        {
		        case MotionEvent.ACTION_DOWN:
		        	td.startTransition(Config.BUTTON_START_ANIMATION_DURATION);
		        	break;
		        case MotionEvent.ACTION_UP:
		        case MotionEvent.ACTION_CANCEL:
		        	td.reverseTransition(Config.BUTTON_REVERSE_ANIMATION_DURATION);
		        	break;
	        }
        }
        return false;
    }
    
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
        case R.id.list_menu_button:
            // While the name editor has focus this button only saves the name. Otherwise the case
            // falls through and toggles the list menu just like a header tap.
            if (_listNameET.hasFocus())
            {
                saveListName();
                break;
            }
        case R.id.list_header_switcher:
        	getMainActivity().changeListMenu();
            break;
        case R.id.list_btn_settings_menu:
        	getMainActivity().changeSettingsMenu();
            break;
        case R.id.list_btn_new_item:
            // Opens the add-product input with any text and group cached from an earlier
            // unfinished entry, and a product id of 0.
            getMainActivity().showInputPanel(ProductsListActivity.MODE_ADD_PRODUCT,
            		_btn_new_item.getText().toString(), _addedProductGroup, 0L);
            break;
        case R.id.list_back:
        	hidePanels();
            break;
        case R.id.list_btn_unique_list:
            // Disabled at once so repeated taps cannot start the screen twice; onResume enables it
            // again.
            view.setEnabled(false);
            
            // open after the current click has been handled
            new Handler().postDelayed(new Runnable() {
                @Override public void run() {
                    openUniqueList();
                }
            }, 0);
            break;
        default:
            break;
	        }
    }
    
    @Override
    public boolean onLongClick(View view)
    {
        // Every long click first closes open panels. Only the header switcher then opens the name
        // editor, and true is returned for all views so no click follows.
        hidePanels();
        switch (view.getId()) {
        case R.id.list_header_switcher:
            onEditListName();
            break;
        default:
            break;
        }

        return true;
    }
    
    private void openUniqueList()
    {
    	hidePanels();

    	Intent intent = new Intent(getActivity(), UniqueActivity.class);
		intent.putExtra(Config.INTENT_EXTRA_KEY_LIST_ID, _listId);
    	startActivity(intent);

    	getActivity().overridePendingTransition(R.anim.zoom_enter, 0);
    }
    
	public void onEditListName()
    {
        // Acts only while the text view is shown, so a second call keeps the current edit. The
        // default list name is replaced by an empty field, the cursor goes to the end, and the
        // keyboard is toggled on.
        if (_listNameSwitcher.getCurrentView() == _listNameTV)
        {
            String listName = _listNameTV.getText().toString();
            _listNameSwitcher.showNext();
            _listNameET.setText(listName.equals(getActivity().getString(
                    R.string.default_list_name)) ? "" : listName);
            _listNameET.requestFocus();
            _listNameET.setSelection(_listNameET.getText().length());
            _imm.toggleSoftInput(0,
                    InputMethodManager.HIDE_IMPLICIT_ONLY);
        }
    }
    
    @Override
    public boolean onEditorAction(TextView view, int actionId,
            KeyEvent event) {
        switch (view.getId()) {
        case R.id.list_name_et:
            // Saves on the Done action, on an Enter key-down, or when the action comes with no key
            // event; && binds tighter than ||. True is returned for every action, so the editor
            // does no handling of its own.
            if (actionId == EditorInfo.IME_ACTION_DONE
                || event == null ||
                   event.getAction() == KeyEvent.ACTION_DOWN &&
                   event.getKeyCode() == KeyEvent.KEYCODE_ENTER) 
            {
                saveListName();
            }
            break;
        default:
            break;
        }
        return true;
    }
    
    /**
     * Public way for the activity to close the panels and learn whether anything was open.
     */
    public boolean isHideKnowPanels()
    {
    	return hidePanels();
    }
    
    private void resetNewProductName()
    {
    	if (_btn_new_item != null)
    		_btn_new_item.setText("");
    }
    
    /**
     * @return Return true if some panels was showed and now need hide 
     */
    private boolean hidePanels() 
    {
    	// All three closers run before the OR, with no short-circuit, so every open panel closes
    	// even when an earlier one already reports true.
    	boolean invisibleM = getActivity() == null? false: getMainActivity().hidePanels();
        boolean invisiblePM = hideProductMenu();
        boolean invisibleLM = saveListName();
        return invisibleM || invisiblePM || invisibleLM;
	}
    
	/**
	 * @return Возвращает true если был включен редактор имени.
	 */
    private boolean saveListName()
    {
    	boolean isEditing = false;
    	
    	// The editor is active when the switcher shows anything other than the text view.
    	// Switching back and hiding the keyboard happen even when the name is kept.
    	if (_listNameSwitcher != null && _listNameTV != null &&
        		_listNameSwitcher.getCurrentView() != _listNameTV) 
        {
            _listNameSwitcher.showNext();
            _imm.hideSoftInputFromWindow(_listNameET.getWindowToken(), 0);

            // Trimmed first, so a blank entry such as "  " becomes empty and the old name stays,
            // and an unchanged name is not written again.
            String newListName = _listNameET.getText().toString().trim();

            // change name
            if (!newListName.equals("") &&
                !newListName.equals(_listNameTV.getText().toString()))
            {
                DataProxy.getInstance().changeListName
                    (_listId, newListName);
            
                // change real name
            	_listNameTV.setText(newListName);
            }
            
            // Reported every time the editor closes, even when the name did not change.
            GA.listsRename();
            
            isEditing = true;
        }
    
    	return isEditing;
    }
    
    // -- product menu
    /**
	 * Меняет видимость продуктового меню
	 * @param itemView Элемент списка, в котором меняется меню.
	 * @param needOn Надо ли включить.
	 * @return Возвращает true меняла ли видимость
	 */
    private boolean switchProductMenu(View itemView, boolean needOn)
    {
    	boolean visibleChanged = false;
    	if(itemView != null)
    	{
    		
    		ProductHolder holder = (ProductHolder) itemView.getTag();
    		
	    	if(needOn)
	    	{
	    		// Closes any menu on another row first, keeping a single open menu.
	    		hideProductMenu();
	    		final OnProductMenuClicker menuClicker = new OnProductMenuClicker();
	    		
	    		// Inflated without a parent, sized to the row and inserted at child index 0, so it
	    		// is drawn beneath the row's other children. The row must be a ViewGroup. Both
	    		// buttons carry the row's holder so the clicker knows which product they act on.
	    		RelativeLayout menu = (RelativeLayout) _inflater.inflate(R.layout.list_item_menu, null);
	    		
	            // amount of element
	    		View amount = itemView.findViewById(R.id.list_item_amount);
	            amount.setVisibility(View.INVISIBLE);
	            
	            // edit button
	            View btnEdit = menu.findViewById(R.id.list_item_btn_edit);
	            btnEdit.setTag(holder);
	            btnEdit.setOnClickListener(menuClicker);
	            
	            // delete button
	            View btnDelete = menu.findViewById(R.id.list_item_btn_delete);
	            btnDelete.setTag(holder);
	            btnDelete.setOnClickListener(menuClicker);
	            
	            // Purchased products keep only the delete button visible.
	            if(holder.isPurchased)
					btnEdit.setVisibility(View.INVISIBLE);
	            
	            menu.setLayoutParams(new RelativeLayout.LayoutParams(itemView.getWidth(), itemView.getHeight()));
	    		
	            ((ViewGroup) itemView).addView(menu, 0);
	            _itemWithMenu = itemView;
	    		
	            visibleChanged = true;
	    	}
	    	else
	    	{
	    		if(_itemWithMenu != null)
	    		{
	    			// The menu is found by its id in the stored row. Its buttons lose their
	    			// listeners and holders, and the amount stays visible only if it has text.
	    			RelativeLayout menu = (RelativeLayout) _itemWithMenu.findViewById(R.id.list_item_menu);
	    			
	    			// amount of element
		            View amount = itemView.findViewById(R.id.list_item_amount);
		            amount.setVisibility(View.VISIBLE);
		            
		            // edit button
		            View btnEdit = menu.findViewById(R.id.list_item_btn_edit);
		            btnEdit.setOnClickListener(null);
		            btnEdit.setTag(null);
		            
		            // delete button
		            View btnDelete = menu.findViewById(R.id.list_item_btn_delete);
		            btnDelete.setOnClickListener(null);
		            btnDelete.setTag(null);
		            
		            holder.amount.setVisibility(holder.amount.getText().length() > 0 ? 
		            		View.VISIBLE: View.INVISIBLE);
		            
		        	((ViewGroup) itemView).removeView(menu);
		        	_itemWithMenu = null;
		        	
		        	visibleChanged = true;
	    		}
	    	}
    	}
    	
    	return visibleChanged;
    }
    
    private boolean hideProductMenu()
    {
    	return switchProductMenu(_itemWithMenu, false);
    }
    
    /**
     * Handles the inline menu's buttons through the holder stored in each button's tag. After
     * either action the panels, this menu included, are closed.
     */
    private class OnProductMenuClicker implements View.OnClickListener
    {
		@Override
		public void onClick(View view) {
			ProductHolder holder = (ProductHolder) view.getTag(); // holder
			
			switch (view.getId()) {
				case R.id.list_item_btn_delete:
					// The product is marked in the database at once, while the row and menu fade,
					// and the adapter reloads when the fade ends.
					DataProxy.getInstance().markForDeletionProduct(holder.id);
					Animation animation = AnimationUtils.loadAnimation(
	                        getActivity(), R.anim.splash_fade_out);
	                holder.group_marker.startAnimation(animation);
	                holder.amount.startAnimation(animation);
	                holder.name.startAnimation(animation);
	                
	                ViewGroup view_group = (ViewGroup) view.getParent();
	                view_group.startAnimation(animation);
					
					final long duration = animation.getDuration();
		            new Handler().postDelayed(new Runnable() {
		                @Override public void run() {
		                    updateAdapter();
		                }
		            }, duration);
		            
		            if (holder.isPurchased)
		                GA.itemsDeletePurchased();
		            else
		                GA.itemsDeleteActive();
					break;
				case R.id.list_item_btn_edit:
					// The edit text is built as name, separator and amount, and sent to the input
					// panel with the product's group and id.
					StringBuilder productNameCache = new StringBuilder(holder.name.getText().toString());
					productNameCache.append(LONG_PRODUCT_SEPARATOR);
					String name = holder.amount.getText().toString();
					if(!name.isEmpty())
						productNameCache.append(name);
					getMainActivity().showInputPanel(ProductsListActivity.MODE_EDIT_PRODUCT, 
							productNameCache.toString(), holder.group, holder.id);
					break;
				default:
					break;
			}
			hidePanels();
		}
    }

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) 
	{
		// Only a finger-driven scroll closes panels; flings and the idle state leave them open.
		if (scrollState == SCROLL_STATE_TOUCH_SCROLL)
		{
			hidePanels();
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) 
	{}
	
	public long getListId()
	{
		return _listId;
	}
	
	/**
	 * Removes the purchased products of this list and redraws straight away.
	 */
	public void clearPurchasedProducts()
	{
		DataProxy.getInstance().clearPurchasedProductsInList(_listId);
        updateAdapter();
	}
	
	/**
	 * Caches unfinished new-product text and its group, so the next tap on the new-item button
	 * reopens the input with them.
	 */
	public void saveNewProductCash(String productName, int group)
	{
		_btn_new_item.setText(productName);
		_addedProductGroup = group;
	}
	
	/**
     * Обновляет адаптер, если изменились продукты этого листа и он текущий
     */
    private BroadcastReceiver onChangedProduct = new BroadcastReceiver() 
    {
        @Override
        public void onReceive(Context context, Intent intent) 
        {
        	// Updates only when the broadcast names this list and that list is also the current
        	// one in preferences. A broadcast without the extra yields -1.
        	long id = intent.getLongExtra(Config.INTENT_EXTRA_KEY_LIST_ID, -1);
        	if(_listId == id && _listId == _appManager.getPreference().getCurrentListId())
        		updateAdapter();
        }
    };
    
    private BroadcastReceiver syncBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) 
        {
            // Any sync response redraws the status icon from the stored last status code.
            updateListStatusIcon();
        }
    };
    
    private final BroadcastReceiver onNeedUpdateTitle = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Recomputes the header color, since this list's position among the lists may have
            // changed.
            updateTitle();
        }
    };
}
