package com.zenrivio.xd1ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Spinner;

/**
 * Spinner that records when its dropdown is opened and also reports re-selection of the current
 * item.
 */
public class CustomSpinner extends Spinner {

    public boolean dropdownShown=false;
    
    public CustomSpinner(Context context) {
        super(context);
    }
    public CustomSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    public CustomSpinner(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
    
    @Override
    public boolean performClick() {
        // Set on every click; only setDropdownShown or a direct write to the field clears it.
        dropdownShown=true;
        return super.performClick();
    }
    
    public void setDropdownShown(boolean dropdownShown) {
        this.dropdownShown = dropdownShown;
    }
    
    @Override
    public void setSelection(int position) {
      // This must be compared before the super call, because afterwards the positions always
      // match.
      boolean sameSelected = position == getSelectedItemPosition();
      super.setSelection(position);
      if (sameSelected && getOnItemSelectedListener() != null) {
      // Spinner does not call the OnItemSelectedListener if the same item is selected, so do it manually now
      getOnItemSelectedListener().onItemSelected(this, getSelectedView(), position, getSelectedItemId());
      }
      }

      @Override
      public void setSelection(int position, boolean animate) {
      boolean sameSelected = position == getSelectedItemPosition();
      super.setSelection(position, animate);
      if (sameSelected && getOnItemSelectedListener() != null) {
      // Spinner does not call the OnItemSelectedListener if the same item is selected, so do it manually now
      getOnItemSelectedListener().onItemSelected(this, getSelectedView(), position, getSelectedItemId());
      }
      } 
}
