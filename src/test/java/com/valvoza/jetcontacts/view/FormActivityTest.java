package com.valvoza.jetcontacts.view;

import android.Manifest;
import android.app.Activity;
import android.app.DialogFragment;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;
import com.google.gson.Gson;
import com.valvoza.jetcontacts.AppTestCase;
import com.valvoza.jetcontacts.R;
import com.valvoza.jetcontacts.database.JCDatabaseHelper;
import com.valvoza.jetcontacts.model.*;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The form served for event 1 has every kind of field; event 2's has one optional field. */
public class FormActivityTest extends AppTestCase {

    private static JCDatabaseHelper db() {
        return JCDatabaseHelper.getsInstance(RuntimeEnvironment.getApplication());
    }

    /** Applies rows as Sync does: Gson fills the table's model, which inserts them. */
    private static void sync(Class<? extends AbstractModel> table, String ins) {
        new Gson().fromJson("{ins:[" + ins + "]}", table).insert(db());
    }

    private static String field(int id, int section, String label, String tipologia, String view, boolean required) {
        return "{id_server:" + id + ",id_sezioni_form_server:" + section + ",nome:'" + label + "',label:'" + label
                + "',tipologia:'" + tipologia + "',tipo_view:'" + view + "',obbligatorio:" + required + ",ordine:" + id + "},";
    }

    private static void fillDb() {
        sync(EventiAbstractModel.class, "{id_server:1,nome:'Expo'},{id_server:2,nome:'Fair'}");
        sync(FormAbstractModel.class, "{id_server:10,id_eventi_server:1},{id_server:20,id_eventi_server:2}");
        sync(SezioniFormAbstractModel.class, "{id_server:100,id_form_server:10,nome:'Contact',ordine:1},"
                + "{id_server:101,id_form_server:10,nome:'Interests',ordine:2},{id_server:200,id_form_server:20,nome:'Notes',ordine:1}");
        sync(CampiAbstractModel.class, field(1000, 100, "Name", "TESTO", "EDITTEXT", true)
                + field(1001, 100, "Mail", "TESTO", "MAIL", false) + field(1002, 100, "Phone", "TESTO", "PHONE", false)
                + field(1003, 100, "Age", "TESTO", "NUMERICO", false) + field(1004, 100, "Notes", "TESTO", "TEXTAREA", false)
                + field(1005, 101, "Visit", "SCELTA_SINGOLA", "RADIOBUTTON", false)
                + field(1006, 101, "Products", "SCELTA_MULTIPLA", "CHECKBOX", false)
                + field(1007, 101, "Photo", "IMMAGINE", "IMAGEVIEW", false)
                + field(1008, 101, "Signature", "IMMAGINE", "SIGNATURE", false)
                + field(2000, 200, "Comment", "TESTO", "EDITTEXT", false));
        sync(CampiValoriAbstractModel.class, "{id_server:1,id_campi_server:1005,label:'Yes',ordine:1},"
                + "{id_server:2,id_campi_server:1005,label:'No',ordine:2},{id_server:3,id_campi_server:1006,label:'Alpha',ordine:1},"
                + "{id_server:4,id_campi_server:1006,label:'Beta',ordine:2}");
    }

    /** Opens the new-contact form as the event screen's create_contact does. */
    private org.robolectric.android.controller.ActivityController<FormActivity> controller;

    private FormActivity newContactForm(int event) {
        fillDb();
        ChoiceActivity choice = Robolectric.buildActivity(ChoiceActivity.class, new Intent().putExtra("id_server", event)).setup().get();
        choice.findViewById(R.id.create_contact).performClick();
        controller = Robolectric.buildActivity(FormActivity.class, shadowOf(choice).getNextStartedActivity()).setup();
        idleMainLooper();
        return controller.get();
    }

    private static List<View> views(View v, List<View> out) {
        out.add(v);
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) views(((ViewGroup) v).getChildAt(i), out);
        return out;
    }

    private static <T extends View> T find(View root, Class<T> type, String text) {
        for (View v : views(root, new ArrayList<>()))
            if (type.isInstance(v) && (text == null || ((TextView) v).getText().toString().trim().equals(text))) return type.cast(v);
        return null;
    }

    /** The block of the field with this label: the label, then its input. */
    private static ViewGroup block(Activity a, String label) {
        View root = a.findViewById(R.id.form);
        TextView tv = find(root, TextView.class, label);
        return (ViewGroup) (tv != null ? tv : find(root, TextView.class, label + " *")).getParent().getParent();
    }

    private static void type(Activity a, String label, String text) {
        find(block(a, label), EditText.class, null).setText(text);
    }

    private static void save(Activity a) {
        a.findViewById(R.id.save_contact).performClick();
        idleMainLooper();
    }

    private static String popup(Activity a, String tag) {
        DialogFragment popup = (DialogFragment) a.getFragmentManager().findFragmentByTag(tag);
        return popup == null ? null : ((TextView) popup.getDialog().findViewById(R.id.message)).getText().toString();
    }

    private static Intent nextService() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
    }

    private static List<String> values(long contact) {
        List<String> out = new ArrayList<>();
        for (CampiContatto c : db().getCampiContattiByIdContatto(contact)) out.add(c.getIdCampiServer() + "=" + c.getValore().trim());
        return out;
    }

    @Test
    public void newContactIsSavedWithEveryFilledField() {
        FormActivity form = newContactForm(1);
        List<String> texts = new ArrayList<>();
        for (View v : views(form.findViewById(R.id.form), new ArrayList<>())) if (v instanceof TextView) texts.add(((TextView) v).getText().toString().trim());
        assertTrue(texts.toString(), texts.containsAll(java.util.Arrays.asList("Contact", "Interests", "Name *", "Mail", "Phone", "Age",
                "Notes", "Visit", "Yes", "No", "Products", "Alpha", "Beta", "Photo", "Signature")));

        save(form);
        assertEquals("The field Name is required.", popup(form, "confirm_popup"));
        assertTrue(db().getContattiByFormId(10).isEmpty());

        type(form, "Name", "Ann");
        type(form, "Mail", "ann@example.com");
        type(form, "Phone", "0123");
        type(form, "Age", "40");
        type(form, "Notes", "Met at the stand");
        find(block(form, "Visit"), RadioButton.class, "No").performClick();
        find(block(form, "Products"), CheckBox.class, "Alpha").performClick();
        find(block(form, "Products"), CheckBox.class, "Beta").performClick();
        save(form);

        assertEquals("Contact saved.", popup(form, "confirm_popup"));
        List<Contatti> saved = db().getContattiByFormId(10);
        assertEquals(1, saved.size());
        assertFalse(saved.get(0).isInviato());
        List<String> rows = values(saved.get(0).getId());
        assertEquals(8, rows.size());
        assertTrue(rows.toString(), rows.containsAll(java.util.Arrays.asList("1000=Ann", "1001=ann@example.com", "1002=0123", "1003=40",
                "1004=Met at the stand", "1005=No", "1006=Alpha", "1006=Beta")));
        assertEquals(1L, nextService().getLongExtra("args_event_id", -1));

        // the next contact, entered while the first is still unsent, is stored too
        ((DialogFragment) form.getFragmentManager().findFragmentByTag("confirm_popup")).dismiss();
        idleMainLooper();
        form = controller.get();
        type(form, "Name", "Bob");
        save(form);
        assertEquals(2, db().getContattiByFormId(10).size());
    }

    @Test
    public void emptyFormIsNotSaved() {
        FormActivity form = newContactForm(2);
        save(form);
        assertEquals("Fill in at least one field before saving.", popup(form, "confirm_popup"));
        assertTrue(db().getContattiByFormId(20).isEmpty());
    }

    @Test
    public void editedContactIsUpdatedAndUnsentAgain() {
        fillDb();
        Contatti sent = new Contatti();
        sent.setIdFormServer(10);
        sent.setDataInserimento(new java.util.Date());
        long id = db().addContatti(sent);
        String[][] rows = {{"1000", "Ann", "-1"}, {"1005", "Yes", "1"}, {"1006", "Alpha", "3"}};
        for (String[] r : rows) {
            CampiContatto cc = new CampiContatto();
            cc.setIdContatti(id);
            cc.setIdCampiServer(Integer.parseInt(r[0]));
            cc.setValore(r[1]);
            cc.setIdCampiValoriServer(Integer.parseInt(r[2]));
            db().addCampiContatti(cc, true);
        }
        Intent edit = new Intent().putExtra("id_server", 1).putExtra("id_form_server", 10).putExtra("_id", id).putExtra("update", true);
        FormActivity form = Robolectric.buildActivity(FormActivity.class, edit).setup().get();
        idleMainLooper();

        EditText name = find(block(form, "Name"), EditText.class, null);
        assertEquals("Ann", name.getText().toString());
        assertTrue(find(block(form, "Visit"), RadioButton.class, "Yes").isChecked());
        assertTrue(find(block(form, "Products"), CheckBox.class, "Alpha").isChecked());

        name.setText("Bob");
        type(form, "Mail", "bob@example.com");
        find(block(form, "Visit"), RadioButton.class, "No").performClick();
        find(block(form, "Products"), CheckBox.class, "Alpha").performClick();
        find(block(form, "Products"), CheckBox.class, "Beta").performClick();
        save(form);

        assertEquals("Contact saved.", popup(form, "confirm_popup"));
        List<String> values = values(id);
        assertEquals(4, values.size());
        assertTrue(values.toString(), values.containsAll(java.util.Arrays.asList("1000=Bob", "1001=bob@example.com", "1005=No", "1006=Beta")));
        assertFalse(db().getContattiById(id).isInviato());
        assertEquals(1L, nextService().getLongExtra("args_event_id", -1));
    }

    @Test
    public void mailPhoneSectionsAndBack() {
        FormActivity form = newContactForm(1);
        ShadowActivity shadow = shadowOf(form);
        View mail = block(form, "Mail");
        type(form, "Mail", "not a mail");
        find(mail, ImageView.class, null).performClick();
        idleMainLooper();
        assertEquals("Enter a valid email address.", popup(form, "confirm_popup"));
        type(form, "Mail", "ann@example.com");
        find(mail, ImageView.class, null).performClick();
        Intent chooser = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("ann@example.com", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getData().getSchemeSpecificPart());

        View phone = block(form, "Phone");
        find(phone, ImageView.class, null).performClick();
        idleMainLooper();
        assertEquals("Enter a phone number.", popup(form, "confirm_popup"));
        type(form, "Phone", "0123");
        find(phone, ImageView.class, null).performClick();
        assertTrue(shadow.getNextStartedActivity().getData().toString().endsWith("0123"));

        ViewGroup toolbar = (ViewGroup) ((HorizontalScrollView) form.findViewById(R.id.scroll_toolbar)).getChildAt(0);
        toolbar.getChildAt(1).performClick();
        View section = form.findViewById(R.id.form).findViewWithTag("Interests");
        assertEquals((int) section.getY(), form.findViewById(R.id.form).getScrollY());

        form.onBackPressed();
        idleMainLooper();
        assertEquals("Leave this form? Unsaved data will be lost.", popup(form, "choice_popup"));
        ((DialogFragment) form.getFragmentManager().findFragmentByTag("choice_popup")).getDialog().findViewById(R.id.ok_button).performClick();
        assertTrue(form.isFinishing());
    }

    @Test
    public void photoAndSignatureBecomeValues() throws Exception {
        FormActivity form = newContactForm(1);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "camera";
        camera.activityInfo.name = "Camera";
        shadowOf(form.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);

        ViewGroup photo = (ViewGroup) block(form, "Photo").getChildAt(1);
        photo.getChildAt(1).performClick();
        ShadowActivity.IntentForResult capture = shadowOf(form).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.getAction());
        Uri output = capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("com.valvoza.jetcontacts.fileprovider", output.getAuthority());
        File shot = new File(new File(form.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "jetcontacts"), output.getLastPathSegment());
        try (FileOutputStream out = new FileOutputStream(shot)) {
            android.graphics.Bitmap.createBitmap(8, 8, android.graphics.Bitmap.Config.ARGB_8888).compress(android.graphics.Bitmap.CompressFormat.JPEG, 90, out);
        }
        shadowOf(form).receiveResult(capture.intent, Activity.RESULT_OK, null);
        assertEquals(shot.getAbsolutePath(), photo.getChildAt(0).getTag());

        photo.getChildAt(0).performClick();
        Intent full = shadowOf(form).getNextStartedActivity();
        FullScreenActivity screen = Robolectric.buildActivity(FullScreenActivity.class, full).setup().get();
        SubsamplingScaleImageView image = screen.findViewById(R.id.fullscreen_photo);
        for (int i = 0; i < 100 && !image.hasImage(); i++) {
            Thread.sleep(20);
            idleMainLooper();
        }
        assertTrue(image.hasImage());

        ViewGroup signature = (ViewGroup) block(form, "Signature").getChildAt(1);
        // the media store copy the signature preview is shown from
        shadowOf(form.getContentResolver()).registerOutputStream(Uri.parse(MediaStore.Images.Media.EXTERNAL_CONTENT_URI + "/1"), new java.io.ByteArrayOutputStream());
        signature.getChildAt(1).performClick();
        idleMainLooper();
        androidx.fragment.app.DialogFragment pad = (androidx.fragment.app.DialogFragment) form.getSupportFragmentManager().findFragmentByTag("tag");
        ViewGroup padView = (ViewGroup) pad.getView();
        View canvas = padView.getChildAt(0);
        long t = SystemClock.uptimeMillis();
        canvas.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        canvas.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 60, 40, 0));
        canvas.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 90, 20, 0));
        ((ViewGroup) padView.getChildAt(1)).getChildAt(1).performClick();
        idleMainLooper();
        String drawn = (String) signature.getChildAt(0).getTag();
        assertTrue(drawn, new File(drawn).length() > 0);

        type(form, "Name", "Ann");
        save(form);
        List<String> rows = values(db().getContattiByFormId(10).get(0).getId());
        assertTrue(rows.toString(), rows.containsAll(java.util.Arrays.asList("1007=" + shot.getAbsolutePath(), "1008=" + drawn)));

        photo.getChildAt(2).performClick();
        assertEquals("", photo.getChildAt(0).getTag());
    }
}
