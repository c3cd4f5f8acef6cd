package imes.hsr.minisegwayappev3;

import android.view.View;

/*
This interface is executed if a list item is clicked and defined in this interface.
It executes the implemnted affects in a fragment.
 */

public interface IOnListBtnClickListener {
    /**
     * position identifies the list item whose view v was clicked.
     */
    void onClick(View v, int position);
}
