/*
 * Builds the signing screen from the layout, fills two info lines from the arguments and adds a
 * SignaturePad to the frame. Confirm without any stroke only shows a toast. With a stroke, it
 * stores the pad's Base64 PNG through setSignature, broadcasts STATUS_SIGNATURE_UPDATED so the
 * status screen can pick it up, and leaves through the activity's back handling.
 */
package de.mibelix.mec;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Bundle;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;

import de.mibelix.mec.sync.OrderService;

/**
 * Lets the recipient sign with a finger. Confirm hands the signature to the activity as Base64
 * PNG and goes back to the status screen; cancel goes back without it.
 */
public class SignatureFragment extends BaseFragment {

    private SignaturePad pad;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_signature, container, false);
        // The arguments must be present; missing rows default to empty, and an empty second row is
        // hidden.
        Bundle args = getArguments();
        ((TextView) view.findViewById(R.id.infoRow1)).setText(args.getString("infoRow1", ""));
        TextView infoRow2 = (TextView) view.findViewById(R.id.infoRow2);
        infoRow2.setText(args.getString("infoRow2", ""));
        infoRow2.setVisibility(infoRow2.getText().length() > 0 ? View.VISIBLE : View.GONE);

        pad = new SignaturePad(getActivity());
        ((FrameLayout) view.findViewById(R.id.signaturePad)).addView(pad);

        view.findViewById(R.id.btnSignatureOk).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // signed becomes true only on a finger move, so a single tap does not count as a
                // signature.
                if (!pad.signed) {
                    Toast.makeText(getActivity(), R.string.signature_missing, Toast.LENGTH_LONG).show();
                    return;
                }
                mActivity.setSignature(pad.toBase64());
                mActivity.sendBroadcast(new Intent(OrderService.STATUS_SIGNATURE_UPDATED));
                mActivity.onBackPressed();
            }
        });
        view.findViewById(R.id.btnSignatureCancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mActivity.onBackPressed();
            }
        });
        return view;
    }

    /**
     * Draws the finger's path in black on white.
     */
    static class SignaturePad extends View {
        private final Path path = new Path();
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        /**
         * Set by the first move; nothing in this class resets it.
         */
        boolean signed;

        SignaturePad(Context context) {
            super(context);
            paint.setColor(Color.BLACK);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(5);
            setBackgroundColor(Color.WHITE);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            canvas.drawPath(path, paint);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            // A down event starts a new subpath at the touch point, and each move extends it with
            // a straight line. Returning true keeps the rest of the gesture coming to this view.
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                path.moveTo(event.getX(), event.getY());
            } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                path.lineTo(event.getX(), event.getY());
                signed = true;
            }
            invalidate();
            return true;
        }

        String toBase64() {
            // The bitmap takes the view's size and draw renders the white background with the
            // path. A view not laid out yet has width or height 0, and createBitmap throws on
            // that.
            Bitmap bitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
            draw(new Canvas(bitmap));
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // PNG ignores the quality value; the image is encoded without loss.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            return Base64.encodeToString(out.toByteArray(), Base64.DEFAULT);
        }
    }
}
