/*
 * A progress dialog built from the ux_dialog_progress layout. setMessage only stores the text,
 * which create applies; create also places a blurred, darkened capture of the owning activity's
 * screen behind the dialog and sets the layout as content. While cancelable, a touch that starts
 * outside the content frame dismisses it. UxAppCompatActivity keeps one instance and calls
 * setMessage, setCancelable and create each time it shows it.
 */
package br.com.velredor.tools.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import br.com.velredor.R;
import br.com.velredor.tools.image.Image;
import br.com.velredor.tools.image.ImageEfects;

public class DialogProgress extends Dialog {

    private Activity mActivity;
    private View mRoot;
    private String mMessage;
    private TextView tx_message;
    private View fl_content;
    private ProgressBar mProgressBar;
    /**
     * Kept in step with setCancelable so the outside-touch check can read it.
     */
    private boolean isCancelable = true;

    public DialogProgress(Activity context) {
        this(context, 0);
    }

    public DialogProgress(Activity context, int theme) {
        // A theme of 0 selects Dialog's default theme; UxAppCompatActivity passes a resource id
        // only when it is positive.
        super(context, theme);
        init(context);
    }

    protected DialogProgress(Activity context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
        this(context, 0);
        this.setCancelable(cancelable);
        this.setOnCancelListener(cancelListener);
    }

    private void init(Activity activity) {
        mActivity = activity;
        mRoot = getLayoutInflater().inflate(R.layout.ux_dialog_progress, null);
        tx_message = mRoot.findViewById(R.id.tv_message);
        fl_content = mRoot.findViewById(R.id.fl_content);
        mProgressBar = mRoot.findViewById(R.id.progressBar);
    }

    @Override
    public void setCancelable(boolean cancelable) {
        isCancelable = cancelable;
        super.setCancelable(cancelable);
    }

    public DialogProgress setMessage(String message) {
        mMessage = message;
        return this;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Only the first touch of a gesture is checked, and the event still reaches the dialog
        // after dismiss.
        if (ev.getAction() == MotionEvent.ACTION_DOWN && isCancelable) {
            Rect viewRect = new Rect();
            fl_content.getGlobalVisibleRect(viewRect);
            if (!viewRect.contains((int) ev.getRawX(), (int) ev.getRawY())) {
                this.dismiss();
            }
        }
        return super.dispatchTouchEvent(ev);
    }

    public void create() {
        ImageEfects ifx = new ImageEfects(getContext());
        View view = mActivity.getWindow().getDecorView();
        // Captured again on every create, so the background shows the screen as it is when the
        // dialog is prepared.
        Bitmap bg = ifx.blur(Image.getBitmapFromView(view), 15.0f);
        bg = ifx.dark(bg);
        getWindow().setBackgroundDrawable(new BitmapDrawable(bg));
        Resources.Theme theme = getContext().getTheme();
        TypedValue outValue = new TypedValue();
        theme.resolveAttribute(android.R.attr.windowBackground, outValue, true);
        fl_content.setBackgroundResource(outValue.resourceId);
        // Without a message, the text view keeps the visibility the layout gives it.
        if (mMessage != null) {
            tx_message.setText(mMessage);
            theme.resolveAttribute(android.R.attr.textViewStyle, outValue, true);
            tx_message.setTextAppearance(getContext(), outValue.resourceId);
            tx_message.setVisibility(View.VISIBLE);
        }
        setContentView(mRoot);
    }

}
