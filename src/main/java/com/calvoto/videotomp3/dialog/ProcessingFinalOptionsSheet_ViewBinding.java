/*
 * Points the sheet's container field at the view with that id inside the given root, and the
 * lookup fails if the view is missing or of another type; unbind clears the field again.
 */
package com.calvoto.videotomp3.dialog;

import android.view.View;
import android.widget.LinearLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.calvoto.videotomp3audioconverter.R;

public class ProcessingFinalOptionsSheet_ViewBinding implements Unbinder
{
	private ProcessingFinalOptionsSheet target;

	public ProcessingFinalOptionsSheet_ViewBinding(ProcessingFinalOptionsSheet target, View source)
	{
		this.target = target;

		target.mContainer = Utils.findRequiredViewAsType(source, R.id.container, "field 'mContainer'", LinearLayout.class);
	}

	@Override
	public void unbind()
	{
		ProcessingFinalOptionsSheet target = this.target;
		// A second unbind throws, since the first one already dropped the target.
		if (target == null) throw new IllegalStateException("Bindings already cleared.");
		this.target = null;

		target.mContainer = null;
	}
}
