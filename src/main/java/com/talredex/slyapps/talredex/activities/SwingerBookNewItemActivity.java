/*
 * Lets the user write a comment for a new item, attach an image returned by CropActivity, and post
 * both through ParseImpl. On a fresh start, onCreate launches the crop screen with request code 1.
 * onActivityResult then stores the returned image path and shows it, or closes the screen if
 * nothing came back. When the screen is recreated, the path saved by onSaveInstanceState is
 * restored instead, and no new crop is started. send posts the trimmed comment with that path and
 * closes the screen only when the post succeeds.
 */
package com.talredex.slyapps.talredex.activities;

import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.lvdoc.talredex.R;
import com.talredex.slyapps.talredex.Parse.ParseImpl;
import com.talredex.slyapps.talredex.View.BackSaveSolidTitleBar;
import com.talredex.slyapps.talredex.Utils.Snackbars;
import com.talredex.slyapps.talredex.activities.base.NoMenuBaseActivity;

public class SwingerBookNewItemActivity extends NoMenuBaseActivity {

    /**
     * A new dialog is created on each save attempt and is dismissed in the post callback on both
     * success and failure.
     */
    ProgressDialog mProgressDialog;
    /**
     * Holds the path from the "imagefile" extra of the crop result. It stays null until a result
     * arrives and is passed unchanged to postSwingerBookItem.
     */
    private String imagePath;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitleBar(new BackSaveSolidTitleBar(this, ""));
        setContentView(R.layout.activity_swingerbook_new_item);

        findViewById(R.id.save_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                send();
            }
        });

        EditText comment = (EditText)findViewById(R.id.comment);
        comment.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                TextView counter = (TextView)findViewById(R.id.comment_counter);
                // Only displays the raw, untrimmed length against a fixed 120, for example
                // "37/120". Nothing in this listener stops typing past 120.
                counter.setText(((EditText)findViewById(R.id.comment)).getText().toString().length() + "/" + 120);
            }
        });
        // A recreated screen keeps its image and does not crop again.
        if (savedInstanceState != null) {
            // The key "imagefile" must match the one written in onSaveInstanceState.
            imagePath = savedInstanceState.getString("imagefile");
            if (imagePath != null)
                ((ImageView) findViewById(com.layer.atlas.R.id.image)).setImageURI(Uri.parse(imagePath));
            return;
        }
        // Request code 1 is the only code onActivityResult reacts to, so the two values must stay
        // in step.
        Intent intent = new Intent(getApplication(), CropActivity.class);
        intent.putExtra("crop", true);
        intent.putExtra("force_aspect_ratio", false);
        startActivityForResult(intent, 1);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("imagefile", imagePath);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
        // resultCode is not checked, so any result for request 1 that carries data replaces
        // imagePath.
        if (requestCode == 1) {
            if(data!=null) {
                imagePath = data.getStringExtra("imagefile");
                ImageView image = (ImageView) findViewById(com.layer.atlas.R.id.image);
                image.setImageURI(Uri.parse(imagePath));
            }
            else
            {
                // No data means the crop screen returned no image, so the new-item screen is
                // closed.
                finish();
            }
        }
    }

    private void send() {
        EditText comment = (EditText)findViewById(R.id.comment);
        // Trimming makes a whitespace-only comment count as empty, so the else branch moves focus
        // to the field instead of posting.
        String text = comment.getText().toString().trim();
        if(text.length() > 0) {
            mProgressDialog= new ProgressDialog(this);
            mProgressDialog.setMessage(getResources().getString(R.string.swingerbook_create_item_activity_creating));
            mProgressDialog.setIndeterminate(false);
            mProgressDialog.show();
            ParseImpl.getInstance().postSwingerBookItem(text, imagePath, new ParseImpl.ParseQueryVoidCallback() {
                @Override
                public void done(Exception e) {
                    // On failure the error is shown and the screen stays open with the comment
                    // and image, so saving can be tried again.
                    if(e != null) {
                        e.printStackTrace();
                        Snackbars.SnackbarShow(findViewById(R.id.comment), SwingerBookNewItemActivity.this, getResources().getString(R.string.post_error));
                    }
                    // The dialog is dismissed on both outcomes; the screen closes only after the
                    // error check finds no exception.
                    SwingerBookNewItemActivity.this.mProgressDialog.dismiss();
                    if(e == null)
                        SwingerBookNewItemActivity.this.finish();
                }
            });
        }
        else {
            findViewById(R.id.comment).requestFocus();
        }
    }
}
