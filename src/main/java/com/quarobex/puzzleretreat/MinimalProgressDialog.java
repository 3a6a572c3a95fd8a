package com.quarobex.puzzleretreat;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ProgressBar;

/**
 * A busy indicator: only a small indeterminate spinner, with no title, frame or background,
 * centred horizontally at a given height. The user can't cancel it; the game hides it.
 */
public class MinimalProgressDialog extends Dialog
{
    MinimalProgressDialog(Context context)
    {
        super(context);
    }
    
    public static MinimalProgressDialog showAtY(Context context, int yPosPx)
    {
        MinimalProgressDialog dialog = new MinimalProgressDialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(new ProgressBar(context, null, android.R.attr.progressBarStyleSmall));
        dialog.setCancelable(false);
        
        Window window = dialog.getWindow();
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        WindowManager.LayoutParams params = window.getAttributes();
        params.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
        params.y = yPosPx;
        window.setAttributes(params);
        
        dialog.show();
        return dialog;
    }
}
