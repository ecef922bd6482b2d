/*
 * Robolectric tests of the contact form. They cover filling, validating and saving a new contact,
 * editing a stored one, the mail and phone buttons, section navigation, and the photo and
 * signature fields. Most tests log in so the sync stores the forms, then open the form from the
 * event screen's create button or with an edit intent shaped like the contact list's. Fields are
 * found by walking the view tree for a label's text, climbing to that field's block and searching
 * inside it, so the helpers rely on the form's nesting. Results are checked as server field id and
 * value pairs in the database, as popup texts, and as the send service each save starts.
 */
package com.valvoza.jetcontacts.view;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.DialogFragment;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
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
import com.valvoza.jetcontacts.AppTestCase;
import com.valvoza.jetcontacts.R;
import com.valvoza.jetcontacts.database.JCDatabaseHelper;
import com.valvoza.jetcontacts.model.CampiContatto;
import com.valvoza.jetcontacts.model.Contatti;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The stand-in serves event 1 a form with every kind of field (form 11) and event 2 one without a required field (form 12). */
public class FormActivityTest extends AppTestCase {

    /**
     * Kept so a test can fetch the activity again after the form recreates itself for the next
     * contact.
     */
    private ActivityController<FormActivity> controller;

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    private static JCDatabaseHelper db() {
        return JCDatabaseHelper.getsInstance(app());
    }

    /** Logs in (the sync stores the served forms), then opens the form from the event screen's create_contact. */
    private FormActivity newContactForm(int event) throws InterruptedException {
        firstLogin();
        // Drops the services the login started, so sentForEvent later reads the one started by the
        // save.
        shadowOf(app()).clearStartedServices();
        // The event id goes in as id_server, the same extra the event list puts on this intent.
        ChoiceActivity choice = Robolectric.buildActivity(ChoiceActivity.class, new Intent().putExtra("id_server", event)).setup().get();
        choice.findViewById(R.id.create_contact).performClick();
        // The form is built from the intent that create_contact started, so it gets exactly the
        // extras the event screen set.
        controller = Robolectric.buildActivity(FormActivity.class, shadowOf(choice).getNextStartedActivity()).setup();
        // Runs the work the form posted to the main thread before any helper searches its views.
        idleMainLooper();
        return controller.get();
    }

    private static List<View> views(View v, List<View> out) {
        out.add(v);
        // Depth-first with each parent before its children, so find returns the first match in
        // layout order.
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) views(((ViewGroup) v).getChildAt(i), out);
        return out;
    }

    private static <T extends View> T find(View root, Class<T> type, String text) {
        for (View v : views(root, new ArrayList<>()))
            if (type.isInstance(v) && (text == null || ((TextView) v).getText().toString().trim().equals(text))) return type.cast(v);
        // Returns null when nothing matches, and callers then fail with a NullPointerException on
        // first use.
        return null;
    }

    /** The block of the field with this label (required ones end in " *"): the label row, then the input. */
    private static ViewGroup block(Activity a, String label) {
        // Climbs two parents from the label's TextView. A change to that nesting breaks type, tap
        // and every other lookup built on this method.
        return (ViewGroup) find(a.findViewById(R.id.form), TextView.class, label).getParent().getParent();
    }

    private static void type(Activity a, String label, String text) {
        // Takes the first EditText in the block, so this only suits fields with a single text
        // input.
        find(block(a, label), EditText.class, null).setText(text);
    }

    private static void tap(Activity a, String label, Class<? extends TextView> type, String option) {
        // A click toggles a CheckBox, so tapping an option that is already checked unchecks it. A
        // checked RadioButton stays checked when clicked again.
        find(block(a, label), type, option).performClick();
    }

    private static void save(Activity a) {
        a.findViewById(R.id.save_contact).performClick();
        // Idling lets the popup fragment shown by the save be added before message looks it up.
        idleMainLooper();
    }

    private static DialogFragment popup(Activity a, String tag) {
        // The popups live in the framework fragment manager, not the support one.
        return (DialogFragment) a.getFragmentManager().findFragmentByTag(tag);
    }

    private static String message(Activity a, String tag) {
        // Throws if no popup with this tag is showing, because popup returns null.
        return ((TextView) popup(a, tag).getDialog().findViewById(R.id.message)).getText().toString();
    }

    private static long sentForEvent() {
        // getNextStartedService consumes the intent it returns, so each call reads the next send
        // that was started.
        return shadowOf(app()).getNextStartedService().getLongExtra("args_event_id", -1);
    }

    private static List<String> values(long contact) {
        List<String> out = new ArrayList<>();
        // Each value is keyed by its server field id, so a multi-choice field gives one entry per
        // checked option, as field 38 does below.
        for (CampiContatto c : db().getCampiContattiByIdContatto(contact)) out.add(c.getIdCampiServer() + "=" + c.getValore().trim());
        return out;
    }

    /** The user allows the permission the form just asked for. */
    private static void allow(Activity a) {
        ShadowActivity.PermissionsRequest asked = shadowOf(a).getLastRequestedPermission();
        // The permission is granted in the shadow application first, so that the form's own
        // permission check passes when the result callback runs.
        shadowOf(app()).grantPermissions(asked.requestedPermissions);
        // The callback is called by hand with a granted result, as the system would call it after
        // the user allows.
        a.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
    }

    @Test
    public void newContactIsSavedWithEveryFilledField() throws Exception {
        FormActivity form = newContactForm(1);
        List<String> texts = new ArrayList<>();
        // Every label and option text is collected trimmed, so the check below ignores order and
        // section nesting.
        for (View v : views(form.findViewById(R.id.form), new ArrayList<>())) if (v instanceof TextView) texts.add(((TextView) v).getText().toString().trim());
        assertTrue(texts.toString(), texts.containsAll(Arrays.asList("Anagrafica", "Interessi", "Nome *", "Cognome *", "Email *", "Telefono",
                "Dipendenti", "Note", "Interesse *", "Alto", "Medio", "Basso", "Prodotti", "Divani", "Tavoli", "Lampade", "Biglietto da visita", "Firma")));

        // Saving the untouched form stops at the first required field and stores no contact.
        save(form);
        assertEquals("The field Nome is required.", message(form, "confirm_popup"));
        assertTrue(db().getContattiByFormId(11).isEmpty());

        // blanks do not fill a required text field, and a required radio field needs a choice
        type(form, "Nome *", "   ");
        // Surname and email are filled so that the name's blanks are the only problem left.
        type(form, "Cognome *", "Verdi");
        type(form, "Email *", "anna@example.com");
        save(form);
        // Blanks count as empty, so the same field is reported again.
        assertEquals("The field Nome is required.", message(form, "confirm_popup"));
        type(form, "Nome *", "Anna");
        // With all three texts filled, the required radio field is the next one refused.
        save(form);
        assertEquals("The field Interesse is required.", message(form, "confirm_popup"));
        // Both refused saves left no contact for form 11.
        assertTrue(db().getContattiByFormId(11).isEmpty());

        type(form, "Telefono", "0123");
        type(form, "Dipendenti", "40");
        type(form, "Note", "Met at the stand");
        tap(form, "Interesse *", RadioButton.class, "Medio");
        tap(form, "Prodotti", CheckBox.class, "Divani");
        // Two options of field 38 are checked, which gives two rows for that field.
        tap(form, "Prodotti", CheckBox.class, "Lampade");
        save(form);

        assertEquals("Contact saved.", message(form, "confirm_popup"));
        List<Contatti> saved = db().getContattiByFormId(11);
        assertEquals(1, saved.size());
        // A new contact starts unsent.
        assertFalse(saved.get(0).isInviato());
        List<String> rows = values(saved.get(0).getId());
        // Nine rows: seven fields that hold one value each, plus the two checked options. The
        // empty photo and signature fields (39 and 40 in the last test) add no row.
        assertEquals(9, rows.size());
        assertTrue(rows.toString(), rows.containsAll(Arrays.asList("31=Anna", "32=Verdi", "33=anna@example.com", "34=0123", "35=40",
                "36=Met at the stand", "37=Medio", "38=Divani", "38=Lampade")));
        // The save starts a send for event 1, the event the form was opened from.
        assertEquals(1L, sentForEvent());

        // the popup going recreates the form for the next contact, stored while the first is still unsent
        popup(form, "confirm_popup").dismiss();
        // The new activity is fetched through the controller instead of reusing the old reference.
        idleMainLooper();
        form = controller.get();
        type(form, "Nome *", "Bruno");
        type(form, "Cognome *", "Neri");
        type(form, "Email *", "bruno@example.com");
        tap(form, "Interesse *", RadioButton.class, "Alto");
        save(form);
        // The second save adds a contact even though the first one is still unsent.
        assertEquals(2, db().getContattiByFormId(11).size());
    }

    @Test
    public void emptyFormIsNotSaved() throws Exception {
        // Event 2's form has no required field, so an empty save is refused by the rule that at
        // least one field must be filled.
        FormActivity form = newContactForm(2);
        save(form);
        assertEquals("Fill in at least one field before saving.", message(form, "confirm_popup"));
        assertEquals(1, db().getContattiByFormId(12).size()); // only the served one
    }

    @Test
    public void editedContactIsUpdatedAndUnsentAgain() throws Exception {
        firstLogin();
        // Clears the services the login started, so the send started by the update can be read.
        shadowOf(app()).clearStartedServices();
        Contatti contact = new Contatti();
        contact.setIdFormServer(11);
        contact.setDataInserimento(new Date());
        // The contact starts out already sent, so the test can see the update clear that flag.
        contact.setInviato(true);
        long id = db().addContatti(contact);
        // Each triple is a server field id, a value, and a server option id, with -1 for a
        // free-text value. Field 36 holds the text Divani, the same word as option 54 of field 38,
        // which the final check relies on.
        for (String[] value : new String[][]{{"31", "Anna", "-1"}, {"34", "0123", "-1"}, {"36", "Divani", "-1"}, {"37", "Alto", "51"}, {"38", "Divani", "54"}}) {
            CampiContatto cc = new CampiContatto();
            cc.setIdContatti(id);
            cc.setIdCampiServer(Integer.parseInt(value[0]));
            cc.setValore(value[1]);
            cc.setIdCampiValoriServer(Integer.parseInt(value[2]));
            db().addCampiContatti(cc, true);
        }
        // as the contact list opens a contact
        Intent edit = new Intent().putExtra("id_server", 1).putExtra("id_form_server", 11).putExtra("_id", id).putExtra("update", true);
        // No login screen is involved: the form is opened straight from the edit intent on the
        // data stored above.
        FormActivity form = Robolectric.buildActivity(FormActivity.class, edit).setup().get();
        idleMainLooper();

        // The stored values are shown again: the name text, the radio choice and the checkbox.
        EditText name = find(block(form, "Nome *"), EditText.class, null);
        assertEquals("Anna", name.getText().toString());
        assertTrue(find(block(form, "Interesse *"), RadioButton.class, "Alto").isChecked());
        assertTrue(find(block(form, "Prodotti"), CheckBox.class, "Divani").isChecked());

        // Name changed, phone cleared and surname filled, while email stays empty, so this save
        // must be refused.
        name.setText("Bruna");
        type(form, "Telefono", "");
        type(form, "Cognome *", "Verdi");
        // a refused update stores nothing, not even the fields before the refused one
        save(form);
        assertEquals("The field Email is required.", message(form, "confirm_popup"));
        // The old name and phone are still stored.
        assertTrue(values(id).toString(), values(id).containsAll(Arrays.asList("31=Anna", "34=0123")));
        // The refused save leaves the contact marked as sent.
        assertTrue(db().getContattiById(id).isInviato());

        type(form, "Email *", "bruna@example.com");
        tap(form, "Interesse *", RadioButton.class, "Basso");
        // Tapping the checked Divani unchecks it, which leaves Tavoli as field 38's only option.
        tap(form, "Prodotti", CheckBox.class, "Divani");
        tap(form, "Prodotti", CheckBox.class, "Tavoli");
        save(form);

        assertEquals("Contact saved.", message(form, "confirm_popup"));
        List<String> values = values(id);
        // unchecking Divani leaves the note that says the same
        assertEquals(7, values.size());
        assertTrue(values.toString(), values.containsAll(Arrays.asList("31=Bruna", "32=Verdi", "33=bruna@example.com", "34=", "36=Divani", "37=Basso", "38=Tavoli")));
        // The update marks the contact unsent and starts a send for event 1.
        assertFalse(db().getContattiById(id).isInviato());
        assertEquals(1L, sentForEvent());
    }

    /** Per section toolbar button, whether its marker shows. */
    private static List<Boolean> highlighted(ViewGroup toolbar) {
        List<Boolean> out = new ArrayList<>();
        // Each toolbar button is a group whose child at index 1 is the marker, and the test reads
        // its visibility.
        for (int i = 0; i < toolbar.getChildCount(); i++) out.add(((ViewGroup) toolbar.getChildAt(i)).getChildAt(1).getVisibility() == View.VISIBLE);
        return out;
    }

    @Test
    public void mailPhoneSectionsAndBack() throws Exception {
        FormActivity form = newContactForm(1);
        View mail = block(form, "Email *");
        type(form, "Email *", "not a mail");
        // The block's first ImageView is the action button. With an invalid address it shows a
        // popup instead of starting an activity.
        find(mail, ImageView.class, null).performClick();
        idleMainLooper();
        assertEquals("Enter a valid email address.", message(form, "confirm_popup"));
        type(form, "Email *", "anna@example.com");
        find(mail, ImageView.class, null).performClick();
        // A valid address starts a chooser whose wrapped intent carries the address as its uri's
        // scheme-specific part.
        Intent chooser = shadowOf(form).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("anna@example.com", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getData().getSchemeSpecificPart());

        View phone = block(form, "Telefono");
        // An empty phone field gets a popup instead of a dial intent.
        find(phone, ImageView.class, null).performClick();
        idleMainLooper();
        assertEquals("Enter a phone number.", message(form, "confirm_popup"));
        type(form, "Telefono", "0123");
        find(phone, ImageView.class, null).performClick();
        // With a number filled in, the button starts an intent with a tel uri ending in that
        // number.
        Intent dial = shadowOf(form).getNextStartedActivity();
        assertEquals("tel", dial.getData().getScheme());
        assertTrue(dial.getData().toString().endsWith("0123"));

        // past the header the section toolbar shows
        View scroll = form.findViewById(R.id.form);
        // The form is scrolled in two steps before the toolbar's visibility is checked.
        scroll.scrollTo(0, 300);
        scroll.scrollTo(0, 400);
        assertEquals(View.VISIBLE, form.findViewById(R.id.toolbar_container).getVisibility());
        // The toolbar's buttons sit in the first child of its horizontal scroll view.
        ViewGroup toolbar = (ViewGroup) ((HorizontalScrollView) form.findViewById(R.id.scroll_toolbar)).getChildAt(0);
        // The second button scrolls to the top of the section tagged Interessi, which must lie
        // below the 400 px already reached.
        toolbar.getChildAt(1).performClick();
        int sectionY = (int) scroll.findViewWithTag("Interessi").getY();
        assertTrue(sectionY > 400);
        assertEquals(sectionY, scroll.getScrollY());

        // scrolling highlights the section under the top, the last one too; at the bottom only the last
        ViewGroup sections = form.findViewById(R.id.form_container);
        // Visits container child 2, then child 1. Child 1 maps to toolbar button 0 and child 2 to
        // button 1, so exactly one marker shows each time.
        for (int section : new int[]{2, 1}) {
            // Scrolling to a section's middle, then one pixel further, puts that section under the
            // top edge with a fresh scroll change.
            int middle = (int) sections.getChildAt(section).getY() + sections.getChildAt(section).getHeight() / 2;
            scroll.scrollTo(0, middle);
            scroll.scrollTo(0, middle + 1);
            assertEquals(Arrays.asList(section == 1, section == 2), highlighted(toolbar));
        }
        // Scrolling by the container's full height reaches the bottom, where only the last marker
        // may show.
        scroll.scrollTo(0, sections.getHeight());
        assertEquals(Arrays.asList(false, true), highlighted(toolbar));

        // Back does not leave at once: it asks for confirmation, and OK finishes the form.
        form.onBackPressed();
        idleMainLooper();
        assertEquals("Leave this form? Unsaved data will be lost.", message(form, "choice_popup"));
        popup(form, "choice_popup").getDialog().findViewById(R.id.ok_button).performClick();
        assertTrue(form.isFinishing());
    }

    @Test
    public void photoAndSignatureBecomeValues() throws Exception {
        FormActivity form = newContactForm(1);
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "camera";
        camera.activityInfo.name = "Camera";
        // Registers an activity for the capture action so the form finds a camera app to start.
        shadowOf(form.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);

        // The field's widget row: child 0 is the preview holding the file path in its tag, child 1
        // the capture button, child 2 the clear button.
        ViewGroup photo = (ViewGroup) block(form, "Biglietto da visita").getChildAt(1);
        photo.getChildAt(1).performClick();
        // Capture asks for a permission first, and the capture intent only shows up after it is
        // granted.
        allow(form);
        ShadowActivity.IntentForResult capture = shadowOf(form).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.getAction());
        Uri output = capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The output uri comes from the app's FileProvider authority.
        assertEquals("com.valvoza.jetcontacts.fileprovider", output.getAuthority());
        // the camera writes its shot where the provider's uri points
        File shot = new File(new File(form.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "jetcontacts"), output.getLastPathSegment());
        // A 1600 by 2400 JPEG is written to that file, larger than the screen, so the full-screen
        // check below has something to shrink.
        try (FileOutputStream out = new FileOutputStream(shot)) {
            Bitmap.createBitmap(1600, 2400, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // The result intent is null, so the form must take the photo from the uri it handed out.
        shadowOf(form).receiveResult(capture.intent, Activity.RESULT_OK, null);
        assertEquals(shot.getAbsolutePath(), photo.getChildAt(0).getTag());

        photo.getChildAt(0).performClick();
        // Tapping the preview starts the full-screen viewer with the photo, and the viewer is
        // built from that captured intent.
        FullScreenActivity full = Robolectric.buildActivity(FullScreenActivity.class, shadowOf(form).getNextStartedActivity()).setup().get();
        SubsamplingScaleImageView image = full.findViewById(R.id.fullscreen_photo);
        // The view decodes the image in the background, so the test idles until an image is set.
        idleUntil(image::hasImage);
        // a photo larger than the screen is decoded at a fraction of its size
        assertTrue(image.getSWidth() + " px", image.getSWidth() <= 400);

        // The signature row follows the same layout as the photo row.
        ViewGroup signature = (ViewGroup) block(form, "Firma").getChildAt(1);
        // the media store copy that the signature preview shows
        shadowOf(form.getContentResolver()).registerOutputStream(Uri.parse(MediaStore.Images.Media.EXTERNAL_CONTENT_URI + "/1"), new ByteArrayOutputStream());
        // The button asks for a permission, then shows the drawing pad as a fragment tagged "tag".
        signature.getChildAt(1).performClick();
        allow(form);
        idleMainLooper();
        // The pad is a support fragment, unlike the popups. Its child 0 is the canvas and child 1
        // holds the buttons.
        ViewGroup pad = (ViewGroup) form.getSupportFragmentManager().findFragmentByTag("tag").getView();
        View canvas = pad.getChildAt(0);
        // A down, move and up sequence draws one stroke on the canvas.
        canvas.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        canvas.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 60, 40, 0));
        canvas.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 90, 20, 0));
        ((ViewGroup) pad.getChildAt(1)).getChildAt(1).performClick();
        idleMainLooper();
        // The preview's tag holds the path of the saved signature file, which must not be empty.
        String drawn = (String) signature.getChildAt(0).getTag();
        assertTrue(drawn, new File(drawn).length() > 0);

        type(form, "Nome *", "Anna");
        type(form, "Cognome *", "Verdi");
        type(form, "Email *", "anna@example.com");
        tap(form, "Interesse *", RadioButton.class, "Alto");
        save(form);
        // The photo and signature are stored as file paths under fields 39 and 40.
        List<String> rows = values(db().getContattiByFormId(11).get(0).getId());
        assertTrue(rows.toString(), rows.containsAll(Arrays.asList("39=" + shot.getAbsolutePath(), "40=" + drawn)));

        // The photo's clear button sets its tag to an empty string, not null.
        photo.getChildAt(2).performClick();
        assertEquals("", photo.getChildAt(0).getTag());
    }
}
