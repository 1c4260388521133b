package com.calvoto.videotomp3.outfolder.listener;

import android.view.View;

/**
 * Row events of the output lists: a tap, a long press, and a tap on the row's "more" button.
 * The views passed are the row views.
 */
public interface SelectionListener {

    void onItemClick(View itemView, int position);

    boolean onItemLongClick(View itemView, int position);

    boolean onMoreClick(View itemView, int position);
}
