/*
 * A dialog built from the ux_dialog_alert layout, with an optional title, a message, one custom
 * content view and a bar of buttons. The title and message setters only store values. create reads
 * them, places a blurred, darkened capture of the owning activity's screen behind the dialog,
 * styles the views from the current theme and sets the layout as content, so the setters must run
 * before create. Buttons and custom content go straight into the layout and can be added before or
 * after create. While cancelable, a touch that starts outside the content frame dismisses the
 * dialog.
 */
package br.com.velredor.tools.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.support.v7.view.ContextThemeWrapper;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import br.com.velredor.R;
import br.com.velredor.tools.image.Image;
import br.com.velredor.tools.image.ImageEfects;

public class DialogAlert extends Dialog {

    /**
     * Mirrors setCancelable so dispatchTouchEvent can decide whether outside touches dismiss.
     */
    boolean isCancelable = true;
    /**
     * The activity whose window create captures for the background.
     */
    Activity mActivity;
    View mRoot;
    String mTitle, mMessage;
    TextView tx_title, tx_message;
    View bar_button;
    View fl_content;

    public DialogAlert(Activity context) {
        // A theme of 0 makes Dialog use its default dialog theme.
        this(context, 0);
    }

    public DialogAlert(Activity context, int theme) {
        super(context, theme);
        init(context);
    }

    protected DialogAlert(Activity context, boolean cancelable, OnCancelListener cancelListener) {
        this(context, 0);
        this.setCancelable(cancelable);
        this.setOnCancelListener(cancelListener);
    }

    private void init(Activity activity) {
        mActivity = activity;
        // Inflated with no parent; it becomes the dialog's content only in create.
        mRoot = getLayoutInflater().inflate(R.layout.ux_dialog_alert, null);
        tx_title = mRoot.findViewById(R.id.tv_title);
        tx_message = mRoot.findViewById(R.id.tv_message);
        bar_button = mRoot.findViewById(R.id.ll_barButton);
        fl_content = mRoot.findViewById(R.id.fl_content);
    }

    /**
     * Replaces any custom view already in the content frame, so only the last one added stays.
     */
    public void addContentView(View view) {
        FrameLayout fl = (FrameLayout) fl_content;
        fl.removeAllViews();
        fl.addView(view);
    }

    @Override
    public void setCancelable(boolean cancelable) {
        isCancelable = cancelable;
        super.setCancelable(cancelable);
    }

    public DialogAlert setTitle(String title) {
        mTitle = title;
        return this;
    }

    public DialogAlert setMessage(String message) {
        mMessage = message;
        return this;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_DOWN && isCancelable) {
            Rect viewRect = new Rect();
            fl_content.getGlobalVisibleRect(viewRect);
            // Raw screen coordinates are tested against the frame's on-screen rectangle, so a
            // touch on the dimmed background dismisses; the event still goes on to the superclass
            // below.
            if (!viewRect.contains((int) ev.getRawX(), (int) ev.getRawY())) {
                this.dismiss();
            }
        }
        return super.dispatchTouchEvent(ev);
    }

    public DialogAlert addButton(int stringResId, final DialogInterface.OnClickListener onClickListener) {
        return addButton(getContext().getString(stringResId), onClickListener);
    }

    public DialogAlert addButton(String stringLabel, final DialogInterface.OnClickListener onClickListener) {
        Resources.Theme theme = getContext().getTheme();
        TypedValue outValue = new TypedValue();
        // Looks up the theme's button bar button style so each added button is built with it.
        theme.resolveAttribute(android.R.attr.buttonBarButtonStyle, outValue, true);
        Button button = new Button(
                new ContextThemeWrapper(getContext(), outValue.resourceId),
                null,
                outValue.resourceId);
        button.setText(stringLabel);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The dialog is dismissed before the listener runs. The listener must not be null,
                // and the id it receives is the button's view id, which is not set here.
                dismiss();
                onClickListener.onClick(DialogAlert.this, view.getId());
            }
        });
        ((ViewGroup) bar_button).addView(button);
        return this;
    }

    public void create() {
        ImageEfects ifx = new ImageEfects(getContext());
        View view = mActivity.getWindow().getDecorView();
        // Renders the activity's decor view into a bitmap, then blurs (15.0f) and darkens it to
        // form the window background.
        Bitmap bg = ifx.blur(Image.getBitmapFromView(view), 15.0f);
        bg = ifx.dark(bg);
        getWindow().setBackgroundDrawable(new BitmapDrawable(bg));
        Resources.Theme theme = getContext().getTheme();
        TypedValue outValue = new TypedValue();
        // outValue is reused, and each resolveAttribute overwrites it, so every resourceId is read
        // right after its own lookup.
        theme.resolveAttribute(android.R.attr.windowBackground, outValue, true);
        fl_content.setBackgroundResource(outValue.resourceId);

        // The title and message views are shown only when text was set; otherwise they keep the
        // visibility the layout gives them.
        if (mTitle != null) {
            theme.resolveAttribute(android.R.attr.windowTitleStyle, outValue, true);
            tx_title.setText(mTitle);
            tx_title.setTextAppearance(getContext(), outValue.resourceId);
            tx_title.setVisibility(View.VISIBLE);
        }
        if (mMessage != null) {
            tx_message.setText(mMessage);
            theme.resolveAttribute(android.R.attr.textViewStyle, outValue, true);
            tx_message.setTextAppearance(getContext(), outValue.resourceId);
            tx_message.setVisibility(View.VISIBLE);
        }

        setContentView(mRoot);
    }


}
