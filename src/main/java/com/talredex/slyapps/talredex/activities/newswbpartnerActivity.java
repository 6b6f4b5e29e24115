/*
 * Builds a new post from a picked gallery image and a comment, saves it as a Parse "swingerbook"
 * object, and notifies a chosen set of users. onCreate shows the current user's nick and avatar
 * and wires four switches to the flag fields. It starts a chain of four user queries (within 5 km,
 * same city, same province, same country), where each query runs only after the previous one
 * succeeds, filling one list and one counter. It then opens the image picker. The save menu item
 * compresses the shown image into the new object, and after a successful save sendpush notifies
 * every user in one list before closing the screen. Users are notified only if the query chain has
 * already filled the matching list when the save completes.
 */
package com.talredex.slyapps.talredex.activities;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import com.lvdoc.talredex.R;
import com.parse.FindCallback;
import com.parse.FunctionCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseGeoPoint;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.parse.SaveCallback;
import com.squareup.picasso.Picasso;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class newswbpartnerActivity extends AppCompatActivity {

    /**
     * Request code for the gallery picker, matched in onActivityResult.
     */
    private static final int SELECT_PHOTO = 100;
    /**
     * The flags hold 0 or 1 and mirror the four switches. sendpush checks them in the order
     * flagpais, flagprov, flagcity, flag5k, so the first flag that is set decides the recipients.
     */
    private int flag5k=0;
    private int flagcity=0;
    private int flagprov=0;
    private int flagpais=0;
    /**
     * Recipient lists stay empty until their query succeeds. Each successful run replaces the
     * previous list.
     */
    private List<ParseUser> usuario5km=new ArrayList<ParseUser>();
    private List<ParseUser> usuariocity=new ArrayList<ParseUser>();
    private List<ParseUser> usuarioprov=new ArrayList<ParseUser>();
    private List<ParseUser> usuariopais=new ArrayList<ParseUser>();
    /**
     * Set from the saved object's id just before sendpush runs, and sent to each recipient as
     * "swbid".
     */
    private String newswbid;

    Drawable image;
    /**
     * Shown from the moment save is tapped. It is dismissed when the image check fails, when the
     * save fails, or at the end of sendpush.
     */
    ProgressDialog mProgressDialog;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_newswbpartner);
        final EditText text=(EditText)findViewById(R.id.comment);
        TextView nick=(TextView)findViewById(R.id.swbpnick);
        ImageView avatar=(ImageView)findViewById(R.id.swbpavatar);
        ParseUser usuario= ParseUser.getCurrentUser();
        // The header shows the user's nick, with the text "Ahora" on a second line below it.
        nick.setText(usuario.get("nick").toString()+"\nAhora");

        ParseFile avatarfile = usuario.getParseFile("foto_s");

        // The avatar is loaded from the URL of the user's "foto_s" file.
        Picasso.with(this).load(avatarfile.getUrl()).into(avatar);



        // This switch only sets flag5k; wider switches turn it on for themselves.
        final Switch s5km=(Switch)findViewById(R.id.switch1);
        s5km.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked){
                    flag5k=1;

                } else {
                    flag5k=0;

                }
            }
        });
        final Switch scity=(Switch)findViewById(R.id.switch2);
        scity.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {


                if (isChecked){
                    flagcity=1;
                    // setChecked(true) fires s5km's listener, so checking the city switch also
                    // sets flag5k to 1. Unchecking the city switch leaves s5km as it was.
                    s5km.setChecked(true);

                } else {
                    flagcity=0;

                }
            }
        });
        final Switch sprov=(Switch)findViewById(R.id.switch3);
        sprov.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {


                if (isChecked){
                    flagprov=1;
                    // Checking the province switch also turns on the 5 km and city switches, which
                    // sets flag5k and flagcity through their listeners.
                    s5km.setChecked(true);
                    scity.setChecked(true);

                } else {
                    flagprov=0;

                }
            }
        });
        final Switch spais=(Switch)findViewById(R.id.switch4);
        spais.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {


                if (isChecked){
                    flagpais=1;
                    // Checking the country switch turns on all three narrower switches. sendpush
                    // would still use only usuariopais, because flagpais is checked first.
                    s5km.setChecked(true);
                    scity.setChecked(true);
                    sprov.setChecked(true);

                } else {
                    flagpais=0;

                }
            }
        });

        // Starts the query chain. It runs again after an image is picked (in onActivityResult),
        // and each successful run replaces the lists and counters.
        query5swingers();


        // Any image type can be picked; the result arrives in onActivityResult under SELECT_PHOTO.
        Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);
        photoPickerIntent.setType("image/*");
        startActivityForResult(photoPickerIntent, SELECT_PHOTO);

    }

    /**
     * First link of the chain: users whose "tipo" is "user" and whose "coordenadas" lie within 5
     * km of the current user's "coordenadas".
     */
    protected void query5swingers(){
        ParseQuery<ParseUser> query = ParseUser.getQuery();
        query.whereEqualTo("tipo", "user");
        ParseGeoPoint myGeoPoint = ParseUser.getCurrentUser().getParseGeoPoint("coordenadas");

        query.whereWithinKilometers("coordenadas",myGeoPoint,5);
        query.findInBackground(new FindCallback<ParseUser>() {
            public void done(List<ParseUser> lista5swb, ParseException e) {
                if (e == null) {
                    TextView txt5km=(TextView)findViewById(R.id.txt1);
                    usuario5km=lista5swb;
                    // The counter shows the size of the list that sendpush would use when flag5k
                    // decides.
                    txt5km.setText(String.valueOf(usuario5km.size()));
                    Log.v("query ususarios", String.valueOf(lista5swb.size()));

                    // The next query starts only after this one succeeds. A failure leaves every
                    // later count and list as it was.
                    querycityswingers();


                } else {
                    Log.d("sin comentarios", "Error: " + e.getMessage());
                }
            }
        });

    }

    /**
     * Second link: users whose "ciudad" equals the current user's "ciudad" string.
     */
    protected void querycityswingers(){
        ParseQuery<ParseUser> query = ParseUser.getQuery();
        query.whereEqualTo("tipo", "user");
        query.whereEqualTo("ciudad",ParseUser.getCurrentUser().get("ciudad").toString());
        query.findInBackground(new FindCallback<ParseUser>() {
            public void done(List<ParseUser> listacityswb, ParseException e) {
                if (e == null) {
                    TextView txtcity=(TextView)findViewById(R.id.txt2);
                    usuariocity=listacityswb;
                    txtcity.setText(String.valueOf(usuariocity.size()));

                    Log.v("query ususarios city",  String.valueOf(listacityswb.size()));

                    // Continues the chain only after the city list is stored.
                    queryprovswingers();

                } else {
                    Log.d("sin comentarios", "Error: " + e.getMessage());
                }
            }
        });

    }

    /**
     * Third link: users whose "provincia" equals the current user's "provincia" string.
     */
    protected void queryprovswingers(){
        ParseQuery<ParseUser> query = ParseUser.getQuery();
        query.whereEqualTo("tipo", "user");
        query.whereEqualTo("provincia", ParseUser.getCurrentUser().get("provincia").toString());
        query.findInBackground(new FindCallback<ParseUser>() {
            public void done(List<ParseUser> listaprovswb, ParseException e) {
                if (e == null) {
                    TextView txtprov=(TextView)findViewById(R.id.txt3);
                    usuarioprov=listaprovswb;
                    txtprov.setText(String.valueOf(usuarioprov.size()));
                    Log.v("query ususarios",  String.valueOf(listaprovswb.size()));

                    querypaisswingers();
                } else {
                    Log.d("sin comentarios", "Error: " + e.getMessage());
                }
            }
        });

    }

    /**
     * Last link: users whose "pais" equals the current user's "pais" string. Nothing follows it.
     */
    protected void querypaisswingers(){
        ParseQuery<ParseUser> query = ParseUser.getQuery();
        query.whereEqualTo("tipo", "user");
        query.whereEqualTo("pais",ParseUser.getCurrentUser().get("pais").toString());
        query.findInBackground(new FindCallback<ParseUser>() {
            public void done(List<ParseUser> listapaisswb, ParseException e) {
                if (e == null) {
                    TextView txtpais=(TextView)findViewById(R.id.txt4);
                    usuariopais=listapaisswb;
                    txtpais.setText(String.valueOf(usuariopais.size()));
                    Log.v("query ususarios pais ", String.valueOf(usuariopais.size()));

                } else {
                    Log.d("sin comentarios", "Error: " + e.getMessage());
                }
            }
        });

    }

    /**
     * Chooses one recipient list from the flags. For example, flagprov=1 and flagcity=1 with
     * flagpais=0 sends to usuarioprov only. For each user in that list, two cloud functions are
     * called: "Addnoswbt" with the target id, post id, sender id and notitipo 4, and "pushuser"
     * with the target id, sender nick and message. If no flag is set, no calls are made and the
     * screen still closes.
     */
    protected void sendpush(){
        Log.v("en push user con",newswbid+" "+String.valueOf(flagpais));
        Log.v("query ususarios pais ", String.valueOf(usuariopais.size()));


        if (flagpais==1){
            for(int x = 0; x < usuariopais.size(); x++) {
                HashMap<String, Object> notificationParams = new HashMap<String, Object>();
                notificationParams.put("targetId", usuariopais.get(x).getObjectId());
                notificationParams.put("swbid", newswbid);
                notificationParams.put("swbUser", ParseUser.getCurrentUser().getObjectId());
                notificationParams.put("notitipo",4);
                // Runs in the background; a failure is only logged, and the loop goes on to the
                // next user.
                ParseCloud.callFunctionInBackground("Addnoswbt", notificationParams, new FunctionCallback<Float>() {
                    public void done(Float result, ParseException e) {
                        if (e == null) {

                        } else {
                            Log.d("NO RESPONSE", "" + e);
                        }
                    }
                });

                HashMap<String, Object> pushParams = new HashMap<String, Object>();
                pushParams.put("userID", usuariopais.get(x).getObjectId());
                pushParams.put("puserName", ParseUser.getCurrentUser().get("nick").toString());
                pushParams.put("pmensaje","Nueva Publicación en Swingerbook");

                // The push call is independent of the notification call above, so either can fail
                // while the other succeeds.
                ParseCloud.callFunctionInBackground("pushuser", pushParams, new FunctionCallback<String>() {
                    @Override
                    public void done(String result, ParseException e) {
                        if (e == null) {

                        } else {
                            Log.d("NO RESPONSE", "" + e);
                        }
                    }
                });
            }



        } else if (flagprov==1){
            // Same two calls as the country branch, made for each user in the province list.
            for(int x = 0; x < usuarioprov.size(); x++) {
                HashMap<String, Object> notificationParams = new HashMap<String, Object>();
                notificationParams.put("targetId", usuarioprov.get(x).getObjectId());
                notificationParams.put("swbid", newswbid);
                notificationParams.put("swbUser", ParseUser.getCurrentUser().getObjectId());
                notificationParams.put("notitipo",4);
                ParseCloud.callFunctionInBackground("Addnoswbt", notificationParams, new FunctionCallback<Float>() {
                    public void done(Float result, ParseException e) {
                        if (e == null) {

                        } else {
                            Log.d("NO RESPONSE", "" + e);
                        }
                    }
                });
                HashMap<String, Object> pushParams = new HashMap<String, Object>();
                pushParams.put("userID", usuarioprov.get(x).getObjectId());
                pushParams.put("puserName", ParseUser.getCurrentUser().get("nick").toString());
                pushParams.put("pmensaje","Nueva Publicación en Swingerbook");

                ParseCloud.callFunctionInBackground("pushuser", pushParams, new FunctionCallback<String>() {
                    @Override
                    public void done(String result, ParseException e) {
                        if (e == null) {

                        } else {
                            Log.d("NO RESPONSE", "" + e);
                        }
                    }
                });
            }





            } else if (flagcity==1){
            // Same two calls, made for each user in the city list.
            for(int x = 0; x < usuariocity.size(); x++) {
                HashMap<String, Object> notificationParams = new HashMap<String, Object>();
                notificationParams.put("targetId", usuariocity.get(x).getObjectId());
                notificationParams.put("swbid", newswbid);
                notificationParams.put("swbUser", ParseUser.getCurrentUser().getObjectId());
                notificationParams.put("notitipo",4);
                ParseCloud.callFunctionInBackground("Addnoswbt", notificationParams, new FunctionCallback<Float>() {
                    public void done(Float result, ParseException e) {
                        if (e == null) {

                        } else {
                            Log.d("NO RESPONSE", "" + e);
                        }
                    }
                });
                HashMap<String, Object> pushParams = new HashMap<String, Object>();
                pushParams.put("userID", usuariocity.get(x).getObjectId());
                pushParams.put("puserName", ParseUser.getCurrentUser().get("nick").toString());
                pushParams.put("pmensaje","Nueva Publicación en Swingerbook");

                ParseCloud.callFunctionInBackground("pushuser", pushParams, new FunctionCallback<String>() {
                    @Override
                    public void done(String result, ParseException e) {
                        if (e == null) {

                        } else {
                            Log.d("NO RESPONSE", "" + e);
                        }
                    }
                });
            }





        } else if (flag5k==1){

            // Same two calls, made for each user in the 5 km list.
            for(int x = 0; x < usuario5km.size(); x++) {
                HashMap<String, Object> notificationParams = new HashMap<String, Object>();
                notificationParams.put("targetId", usuario5km.get(x).getObjectId());
                notificationParams.put("swbid", newswbid);
                notificationParams.put("swbUser", ParseUser.getCurrentUser().getObjectId());
                notificationParams.put("notitipo",4);
                ParseCloud.callFunctionInBackground("Addnoswbt", notificationParams, new FunctionCallback<Float>() {
                    public void done(Float result, ParseException e) {
                        if (e == null) {

                        } else {
                            Log.d("NO RESPONSE", "" + e);
                        }
                    }
                });

                HashMap<String, Object> pushParams = new HashMap<String, Object>();
                pushParams.put("userID", usuario5km.get(x).getObjectId());
                pushParams.put("puserName", ParseUser.getCurrentUser().get("nick").toString());
                pushParams.put("pmensaje","Nueva Publicación en Swingerbook");

                ParseCloud.callFunctionInBackground("pushuser", pushParams, new FunctionCallback<String>() {
                    @Override
                    public void done(String result, ParseException e) {
                        if (e == null) {

                        } else {
                            Log.d("NO RESPONSE", "" + e);
                        }
                    }
                });
            }



        }

        // Runs right after the calls are dispatched, without waiting for them to finish, so the
        // screen closes while the calls may still be pending.
        mProgressDialog.dismiss();
        this.finish();
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent) {
        super.onActivityResult(requestCode, resultCode, imageReturnedIntent);

        switch(requestCode) {
            case SELECT_PHOTO:
                // On cancel nothing is loaded and the query chain is not restarted; the image view
                // keeps whatever it already showed.
                if(resultCode == RESULT_OK){
                    Uri selectedImage = imageReturnedIntent.getData();
                    ImageView swbnewimage = (ImageView)findViewById(R.id.swbpimg);
                    // Picasso loads the image in the background, so the view may not hold a bitmap
                    // yet if save is tapped right away.
                    Picasso.with(this).load(selectedImage).into(swbnewimage);
                    // Reruns the query chain, so the lists are refreshed after an image is picked.
                    query5swingers();



                }
                break;
        }
    }

    /**
     * Shows the menu from perfil_menu; this is where the save item handled below comes from.
     */
    public boolean onCreateOptionsMenu(Menu menu) {

        // Create list of menu items
        getMenuInflater().inflate(R.menu.perfil_menu, menu);
        return true;
    }

    public boolean onOptionsItemSelected(MenuItem item ) {
        // Take appropriate action for each action item click
        switch ( item.getItemId() ) {

            // Save the new post
            case R.id.action_guardar:
                // The dialog appears before the image check, so that check must dismiss it on the
                // way out.
                mProgressDialog= new ProgressDialog(this);
                mProgressDialog.setMessage(getResources().getString(R.string.swingerbook_create_item_activity_creating));
                mProgressDialog.setIndeterminate(false);
                mProgressDialog.show();

                final EditText txtcomentario=(EditText)findViewById(R.id.comment);
                final ParseObject swbobj = new ParseObject("swingerbook");
                // The comment is stored exactly as typed, untrimmed and possibly empty; no length
                // check is made here.
                swbobj.put("comentario",txtcomentario.getText().toString());
                // A new post starts with zero comments and zero likes, and "tipopost" is set to 1.
                swbobj.put("coments",0);
                swbobj.put("likes",0);
                swbobj.put("tipopost",1);
                swbobj.put("user", ParseUser.getCurrentUser());
                ImageView swbnewimage = (ImageView)findViewById(R.id.swbpimg);
                Drawable drawable=swbnewimage.getDrawable();
                // Without a picked and loaded picture there is nothing to post: the dialog closes
                // and the screen stays open.
                if (!(drawable instanceof BitmapDrawable)) {
                    mProgressDialog.dismiss();
                    break;
                }
                Bitmap bitmap = ((BitmapDrawable)drawable).getBitmap();
                // The cast to double before dividing avoids integer division: a 1080x720 bitmap
                // gives 1.5 rather than 1.
                swbobj.put("imageRatio", (double)bitmap.getWidth()/bitmap.getHeight());
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                // The full bitmap is compressed as JPEG at quality 100 in memory and attached as
                // the file "imageminiswb.jpeg".
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100,stream);
                byte[] bitmapData=stream.toByteArray();
                ParseFile imageFile=new ParseFile ("imageminiswb.jpeg",bitmapData);
                swbobj.put("imagen",imageFile);
                // Saves in the background; only a successful save leads to sendpush and to the
                // screen closing.
                swbobj.saveInBackground(new SaveCallback() {
                    @Override
                    public void done(ParseException e) {
                        // On failure the dialog closes and the screen stays open with its comment
                        // and image, so save can be tapped again.
                        if (e!=null){

                            // the object id is still null when saving failed
                            Log.v("new objid", String.valueOf(swbobj.getObjectId()));

                            mProgressDialog.dismiss();

                        }else{
                            // The object id exists only after a successful save, so it is read
                            // here before sendpush uses it.
                            newswbid=swbobj.getObjectId();
                            sendpush();




                        }



                    }
                });
                break;


            default:
                break;
        }
        // Returns true for every item, so each click is treated as handled, including unknown
        // ones.
        return true;
    }


}
