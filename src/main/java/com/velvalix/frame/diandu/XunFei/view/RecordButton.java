/*
 * Turns press-and-hold on an image button into a recording gesture that drives a RecordStrategy. A
 * press posts a permission-request event, shows a lazily built dialog and notifies the optional
 * RecordListener; sliding up arms cancellation and sliding back disarms it; release dismisses the
 * dialog, stops evaluation, then cancels or parses. setRecordStrategy must be called before the
 * first release, and setDialogImage needs the dialog to exist.
 */
package com.velvalix.frame.diandu.XunFei.view;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ClipDrawable;
import android.support.v7.widget.AppCompatImageButton;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

import com.velvalix.frame.diandu.R;
import com.velvalix.frame.diandu.XunFei.callback.RecordStrategy;
import com.velvalix.frame.diandu.event.RequestPermissionEvent;

import org.greenrobot.eventbus.EventBus;

public class RecordButton extends AppCompatImageButton {
    private float startY;
    /**
     * Read on release. A press does not reset it, so a value from the last gesture or setCanceled
     * carries over until a move comes within 20 px of the start.
     */
    private boolean canceled = false;
    private boolean disabled;
    private Context context;
    private Dialog recordDialog;
    private RecordStrategy strategy;
    private ImageView dialogImage;
    private ImageView dialogImageLevel;
    private ClipDrawable levelDrawable;
    private RecordListener listener;

    public interface RecordListener {
        void onStart();
    }

    public RecordButton(Context context) {
        super(context);
        setContext(context);
    }

    public RecordButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setContext(context);
    }

    public RecordButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setContext(context);
    }

    /**
     * Builds the dialog on the first call and reuses it after. States 0 and 1 both show the empty
     * microphone image; other states keep the current image.
     */
    private void showDialog(int state) {
        if (recordDialog == null) {
            recordDialog = new Dialog(context, R.style.record_dialog);
            recordDialog.setContentView(R.layout.dialog_record_pep);
            dialogImage = (ImageView) recordDialog.findViewById(R.id.record_dialog_img);
            dialogImageLevel = (ImageView) recordDialog.findViewById(R.id.record_dialog_img2);
            levelDrawable = (ClipDrawable) dialogImageLevel.getDrawable();
        }
        if (state == 0 || state == 1) {
            dialogImage.setImageResource(R.drawable.micro_phone_empty);
        }
        recordDialog.show();
    }

    private void setContext(Context context) {
        this.context = context;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returns true for every event so the rest of the gesture keeps arriving here.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if (!disabled) {
                    EventBus.getDefault().post(new RequestPermissionEvent());
                    showDialog(0);
                    startY = event.getY();
                    if (listener != null) listener.onStart();
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (!disabled) {
                    float y = event.getY();
                    // The two thresholds leave a dead band: pressing at y=500, y=390 (110 up)
                    // cancels, y=450 (50 up) changes nothing, y=485 (15 up) restores.
                    if ((startY - y) >= 100) {
                        canceled = true;
                        showDialog(1);
                    }
                    if ((startY - y) <= 20) {
                        canceled = false;
                        showDialog(0);
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
                if (!disabled) {
                    // stopEvaluate runs first in both outcomes, so cancel or parse acts on a
                    // stopped recording.
                    recordDialog.dismiss();
                    strategy.stopEvaluate();
                    if (canceled) {
                        strategy.cancelEvaluate();
                    } else {
                        strategy.parseResult();
                    }
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                if (!disabled) {
                    // The gesture was taken away, so the take is always discarded.
                    recordDialog.dismiss();
                    strategy.stopEvaluate();
                    strategy.cancelEvaluate();
                }
                break;
        }
        return true;
    }

    /**
     * Sets the disabled flag that makes touches do nothing.
     */
    public void setDisabled(boolean disabled) {
        this.disabled = disabled;
    }

    public void setCanceled(boolean canceled) {
        this.canceled = canceled;
    }

    public void setDialogImage(int level) {
        // Maps 0 to 30 onto the clip drawable's 0 to 10000 level range: 15 gives 5000, 30 gives
        // 10000. levelDrawable stays null until the first press builds the dialog.
        levelDrawable.setLevel((int) (level * 10000.0 / 30));
    }

    public void setEva(RecordListener listener) {
        this.listener = listener;
    }

    public void setRecordStrategy(RecordStrategy recordStrategy) {
        this.strategy = recordStrategy;
    }
}
