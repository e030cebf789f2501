/*
 * Side navigation list that inflates its layout and wires eleven SideMenuItem views by id. Each
 * item's click passes its position in itemIds to the menu listener. Most items then become the
 * sole highlighted entry through selectItem, while three act as one-shot actions that never stay
 * highlighted. The first item is selected on creation.
 */
package com.peltalio.laguremixdancel.componentui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.peltalio.laguremixdancel.R;
import com.peltalio.laguremixdancel.listeners.OnMenuItemClickListener;
import com.peltalio.laguremixdancel.listeners.OnToggleListener;

public class SideMenu extends LinearLayout {

	private ScrollView scrollView;
	private SideMenuItem[] menuItems;
    private OnMenuItemClickListener menuListener;

    /**
     * The order matters: the array index is the value reported to OnMenuItemClickListener and the
     * one used by selectItem.
     */
    private final int[] itemIds = {
            R.id.myMenuItemOnline,
            R.id.myMenuItemHot,
            R.id.myMenuItemTopMonth,
            R.id.myMenuItemMusic,
            R.id.myMenuItemPlaylist,
            R.id.myMenuItemFavourite,
            R.id.myMenuItemNewAdded,
            R.id.myMenuItemMostPlayed,
            R.id.myMenuItemSetting,
            R.id.myMenuItemPolicy,
            R.id.myMenuItemShare
    };

	public SideMenu(Context context) {
		super(context);
		initViews(context);
	}

	public SideMenu(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initViews(context);
	}

	public SideMenu(Context context, AttributeSet attrs) {
		super(context, attrs);
		initViews(context);
	}

	private void initViews(Context context) {
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.layout_side_menu, this);
		scrollView = (ScrollView) findViewById(R.id.sv_left_menu);

        menuItems = new SideMenuItem[itemIds.length];
        for(int i = 0; i < itemIds.length; i++) {
            menuItems[i] = (SideMenuItem) findViewById(itemIds[i]);
            final int index = i;
            menuItems[i].setOnCheckedListener(new OnToggleListener() {
                @Override
                public void onToggle(boolean isOn) {
                    // Indexes 8, 9 and 10 are the setting, policy and share ids. The item already
                    // marked itself selected before this callback, so it is reset here and the
                    // earlier selection stays highlighted.
                    if(index != 8 && index != 10 && index !=9){//setting, policy and share items do not stay selected
                        selectItem(index);
                    }else{
                        menuItems[index].setSelected(false);
                    }

                    if(menuListener != null) {
                        menuListener.onMenuItemClick(index);
                    }
                }
            });
        }

        selectItem(0);

        scrollView.smoothScrollTo(0, 0);

	}

    public void setOnMenuItemClick(OnMenuItemClickListener listener) {
        menuListener = listener;
    }

	/**
	 * Clears every item, then highlights the given one; an index outside 0 to 10 throws
	 * ArrayIndexOutOfBoundsException after the clearing, leaving nothing selected.
	 */
	public void selectItem(int index) {
        for(int i = 0; i < itemIds.length; i++) {
            menuItems[i].setSelected(false);
        }
		menuItems[index].setSelected(true);
	}

}
