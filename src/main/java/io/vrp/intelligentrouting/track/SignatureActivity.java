/*
 * Hosts a SignatureView that records finger strokes in one Path and paints them black on white,
 * and Clear resets that path. Send renders the view into a bitmap of its current size and encodes
 * it as Base64 PNG. It adds the trimmed signer name and the current time, formatted by Utils, and
 * finishes with the JSON as the result.
 */
package io.vrp.intelligentrouting.track;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import io.vrp.intelligentrouting.R;
import io.vrp.intelligentrouting.common.Utils;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The user signs with a finger and names the signer. Returns RESULT_OK with the String extra
 * "signature": a JSON object with the image ("signature", Base64 PNG), "signedBy" and "signedOn".
 */
public class SignatureActivity extends AppCompatActivity {

    private SignatureView mSignatureView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_signature);

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle("Signature");
        setSupportActionBar(toolbar);

        // The view is created in code and kept in mSignatureView, so accept() can render it and
        // the Clear button can reset it.
        mSignatureView = new SignatureView(this);
        ((ViewGroup) findViewById(R.id.signature_pad)).addView(mSignatureView);

        findViewById(R.id.button_clear).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mSignatureView.clear();
            }
        });

        findViewById(R.id.button_send).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                accept();
            }
        });
    }

    private void accept() {
        // The view must be laid out, because createBitmap rejects a zero width or height. draw()
        // runs onDraw, so a 1080x600 view gives a 1080x600 image of the white background and the
        // path.
        Bitmap bitmap = Bitmap.createBitmap(mSignatureView.getWidth(), mSignatureView.getHeight(), Bitmap.Config.ARGB_8888);
        mSignatureView.draw(new Canvas(bitmap));

        JSONObject signature = new JSONObject();
        try {
            // Quality 100 is passed along, but PNG compression is lossless and ignores it.
            signature.put("signature", Utils.encodeToBase64(bitmap, Bitmap.CompressFormat.PNG, 100));
            // An empty name field gives "" rather than leaving the key out.
            signature.put("signedBy", ((EditText) findViewById(R.id.edit_text_signed_by)).getText().toString().trim());
            signature.put("signedOn", Utils.getDateFormatForData().format(new Date()));
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
        // The extra holds the JSON as text, not the object, so the caller parses it back with new
        // JSONObject.
        setResult(RESULT_OK, new Intent().putExtra("signature", signature.toString()));
        finish();
    }

    /*
     Draws the strokes of a finger.
     */
    static class SignatureView extends View {
        /**
         * One Path holds every stroke. Each DOWN starts a new subpath with moveTo, so separate
         * strokes are not joined by a line.
         */
        private final Path mPath = new Path();
        private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

        SignatureView(Context context) {
            super(context);
            mPaint.setColor(Color.BLACK);
            mPaint.setStyle(Paint.Style.STROKE);
            // Lines are 6 pixels wide, and the STROKE style draws the path as a line rather than
            // filling the closed shapes it makes.
            mPaint.setStrokeWidth(6f);
        }

        void clear() {
            mPath.reset();
            invalidate();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            // The white background is painted on each draw, so the exported PNG is opaque white
            // rather than transparent.
            canvas.drawColor(Color.WHITE);
            canvas.drawPath(mPath, mPaint);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    mPath.moveTo(event.getX(), event.getY());
                    break;
                case MotionEvent.ACTION_MOVE:
                    mPath.lineTo(event.getX(), event.getY());
                    break;
                // UP, CANCEL and any other action return false. DOWN has to return true, or the
                // view would receive none of the MOVE events that follow.
                default:
                    return false;
            }
            // Only DOWN and MOVE reach this line; invalidate schedules onDraw so that the new
            // segment is shown.
            invalidate();
            return true;
        }
    }
}
