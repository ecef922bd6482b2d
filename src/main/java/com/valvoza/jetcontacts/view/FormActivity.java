/*
 * Builds a data-entry form at run time from database records and saves what the user enters as one
 * Contatti row plus CampiContatto rows. onCreate reads the update flag and ids from the intent,
 * fills the header from the subscription and event, and then calls createForm. createForm loads
 * SezioniForm, Campi and CampiValori into fieldsInSection and builds a toolbar button and a
 * container for each section, with one input view per field. Each input view gets the id
 * campo.hashCode(), which is how checkField and checkFieldValue find it again when saving.
 * saveContact and updateContact run checkSection twice, first to validate without writing and then
 * to write, and afterwards start SendService. Image and signature fields share the fromRequestToId
 * map and the currentPhotoPath string with the camera result, the Firma dialog callback aggFirma
 * and cancellaImmagine, while scroll callbacks keep the toolbar highlight in step with the visible
 * section.
 */
package com.valvoza.jetcontacts.view;

import android.Manifest;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseIntArray;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.core.widget.TextViewCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.valvoza.jetcontacts.R;
import com.valvoza.jetcontacts.controller.send.SendService;
import com.valvoza.jetcontacts.database.JCDatabaseHelper;
import com.valvoza.jetcontacts.model.Campi;
import com.valvoza.jetcontacts.model.CampiContatto;
import com.valvoza.jetcontacts.model.CampiValori;
import com.valvoza.jetcontacts.model.Contatti;
import com.valvoza.jetcontacts.model.Eventi;
import com.valvoza.jetcontacts.model.Form;
import com.valvoza.jetcontacts.model.SezioniForm;
import com.valvoza.jetcontacts.model.Subscription;
import com.valvoza.jetcontacts.model.Tipologie;
import com.valvoza.jetcontacts.model.ViewImmagine;
import com.valvoza.jetcontacts.model.ViewMultiple;
import com.valvoza.jetcontacts.model.ViewSingole;
import com.valvoza.jetcontacts.model.ViewTesto;
import com.valvoza.jetcontacts.utils.DialogController;
import com.valvoza.jetcontacts.utils.Firma;
import com.valvoza.jetcontacts.utils.JetContactsScrollView;
import com.valvoza.jetcontacts.utils.Utils;
import com.squareup.picasso.Picasso;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

public class FormActivity extends FragmentActivity implements View.OnClickListener,
        JetContactsScrollView.OnScrollViewListener, JetContactsScrollView.OnBottomReachedListener {

    /**
     * Name of the subfolder created under the app's external Pictures directory by
     * createImageFile, so every captured photo and saved signature lands in one folder.
     */
    private static final String APP_TAG = "jetcontacts";

    private JCDatabaseHelper database;

    /**
     * Result code handed to setResult after a successful update; its value 1 equals
     * Activity.RESULT_FIRST_USER, so the caller sees a custom result rather than RESULT_OK or
     * RESULT_CANCELED.
     */
    private static final int REQUEST_CODE = 1;
    /**
     * Static counter that hands out request codes to image and signature fields, two per field.
     * Because it is static it keeps counting across activity instances, so a second opening of the
     * form continues from the last value instead of restarting at 0.
     */
    private static volatile int PHOTO_REQUEST_CODE = 0;
    /**
     * Request code parked here while a permission dialog is open, so onRequestPermissionsResult
     * can resume the camera or signature flow for the field that asked; it is null when nothing is
     * pending.
     */
    private Integer tempRequestCode = null;
    /**
     * Maps a field's even request code r to its preview ImageView id, and r + 1 to its camera or
     * edit button id. The result handlers look up both entries to update the right pair of views.
     */
    private SparseIntArray fromRequestToId = new SparseIntArray();
    /**
     * Codes passed to requestPermissions and compared in onRequestPermissionsResult to tell a
     * camera grant from a storage grant.
     */
    private static final int CAMERA_PERMISSION_REQUEST = 1;
    private static final int STORAGE_PERMISSION_REQUEST = 2;
    private static final int DIALOG_FIRMA = 4;

    /**
     * Server id of the form being shown; -1 means no form was found, and saveContact refuses to
     * run while it is still -1.
     */
    private int formIdServer = -1;
    /**
     * Local row id of the contact; -1 for a new contact until saveContact inserts one. createForm
     * only loads stored values when it is greater than -1.
     */
    private long contactId = -1;
    /**
     * True when the activity was opened to edit an existing contact; it picks the branch in
     * onCreate, onClick, checkField and checkFieldValue.
     */
    private boolean update = false;
    private static final String UPDATE = "update";

    private String photoFileName = null;
    /**
     * Holds the "file:" URI string of the last file made by createImageFile; onCaptureImageResult
     * and aggFirma read it once and set it back to null.
     */
    private String currentPhotoPath = null;

    /**
     * Action string given to the confirm-back dialog built in onBackPressed.
     */
    private static final String CONFIRM_BACK = "confirm_back";
    /**
     * Intent extra key that carries an image path to FullScreenActivity when a preview is tapped.
     */
    private static final String PATH = "path";

    /**
     * Set when a toolbar button is tapped, so the scroll that onClick triggers does not make
     * onScrollChanged recompute the highlight; onScrollChanged then clears it on its next call.
     */
    private boolean toolbarClicked = false;

    private static int MIN_TEXT_SIZE = 12;
    private static int SECTION_TITLE_TEXT_SIZE = 20;
    /**
     * Text sizes in sp; FIELD_TEXT_SIZE is used for inputs, radio buttons and checkboxes, and
     * LABEL_TEXT_SIZE for field labels.
     */
    private static int FIELD_TEXT_SIZE = 25;
    private static int LABEL_TEXT_SIZE = 20;

    /**
     * Starts true and is set to false by any check that finds a non-blank value. saveContact and
     * updateContact show the empty_fields dialog instead of saving while it is still true.
     */
    private volatile boolean EMPTY = true;

    private boolean realBack = false;

    /**
     * Section to (field to options) lookup built by createForm. LinkedHashMap keeps the database
     * order, so the toolbar buttons, the section containers and the validation passes all walk
     * sections and fields in the same order.
     */
    private Map<SezioniForm,Map<Campi,ArrayList<CampiValori>>> fieldsInSection;

    private TextView saveButton;

    /**
     * Server id of the event taken from the "id_server" extra, with -1 when absent; it is passed
     * to SendService after a save.
     */
    private int eventIdServer;

    /**
     * Wires the navigation buttons and header, then loads data in one of two modes: a new contact
     * for the event in "id_server", or an update of the contact in "_id" built on the form in
     * "id_form_server". The form is built last because createForm reads formIdServer and
     * contactId.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.form);

        LinearLayout leftBtn = findViewById(R.id.leftNavBarButton);
        leftBtn.setOnClickListener(this);

        LinearLayout rightBtn = findViewById(R.id.rightNavBarButton);
        rightBtn.setOnClickListener(this);
        rightBtn.setVisibility(View.VISIBLE);

        ImageView leftIcon = findViewById(R.id.left_button);
        ImageView rightIcon = findViewById(R.id.right_button);

        leftIcon.setImageDrawable(ContextCompat.getDrawable(this,R.drawable.check));
        rightIcon.setImageDrawable(ContextCompat.getDrawable(this,R.drawable.close));

        //COLORE STATUS BAR
        Window window = getWindow();

        // The translucent-status flag is cleared first because setStatusBarColor has no visible
        // effect while the status bar is translucent.
        if (Build.VERSION.SDK_INT >= 19) {
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }

        // From API 21 the window must draw the system bar backgrounds itself before
        // setStatusBarColor can paint the bar.
        if (Build.VERSION.SDK_INT >= 21) {

            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(ContextCompat.getColor(this,R.color.colorPrimaryDark));}

        this.update = getIntent().getBooleanExtra(UPDATE,false);

        database = JCDatabaseHelper.getsInstance(this);

        saveButton = findViewById(R.id.save_contact);
        // setOnClickListener on the next line makes the view clickable again, so taps on the save
        // button still reach onClick.
        saveButton.setClickable(false);
        saveButton.setOnClickListener(this);

        AppCompatTextView title = findViewById(R.id.title);
        AppCompatTextView eventName = findViewById(R.id.event_name);
        AppCompatTextView eventDate = findViewById(R.id.event_date);
        ImageView clientLogo = findViewById(R.id.client_logo);
        ImageView eventLogo = findViewById(R.id.event_logo);

        JetContactsScrollView formScroll = findViewById(R.id.form);
        formScroll.setOnScrollViewListener(this);
        formScroll.setOnBottomReachedListener(this);


        //SET CUSTOMER LOGO
        Subscription fromDB = database.getSubscription();

        // The subscription may be absent and its logo path may be empty; in both cases clientLogo
        // keeps whatever the layout gives it. Picasso shows the placeholder while the image loads.
        if(fromDB != null) {

            if(fromDB.getLogoPath() != null && !fromDB.getLogoPath().isEmpty()) {

                Picasso
                        .get()
                        .load(fromDB.getLogoPath())
                        .placeholder(R.drawable.placeholder)
                        .into(clientLogo);

            }

        }

        this.eventIdServer = getIntent().getIntExtra("id_server",-1);

        // New-contact mode: the event header and the form both come from eventIdServer.
        if(!update) {

            //EVENT LOGO
            Eventi eventoDB = database.getEventiByIdServer(eventIdServer);

            title.setText(getResources().getString(R.string.contact_label));

            if(eventoDB.getLogoPath() != null && !eventoDB.getLogoPath().isEmpty()) {

                Picasso
                        .get()
                        .load(eventoDB.getLogoPath())
                        .placeholder(R.drawable.placeholder)
                        .into(eventLogo);

            } else {

                // With no event logo the placeholder drawable is shown directly, since there is no
                // Picasso load to put it in place.
                eventLogo.setImageDrawable(ContextCompat.getDrawable(this,R.drawable.placeholder));

            }

            eventName.setText(eventoDB.getNome() == null ? "" : eventoDB.getNome());
            eventDate.setText(eventoDB.getDataInizioToString() + " - " + eventoDB.getDataFineToString());

            // An event may have several forms; only the first in the returned list is shown.
            List<Form> formi = database.getFormByIdEventoServer(eventIdServer);

            // without a form for the event there is nothing to build
            if(formi == null || formi.size() <= 0) {

                // Returning here leaves formIdServer at -1 and the form body empty, so a later tap
                // on save does nothing because saveContact checks formIdServer > -1.
                return;

            }

            Form form = formi.get(0);
            formIdServer = form.getIdServer();

        } else {

            // Update mode: the form and contact come from intent extras, and the event is found
            // through the form's getIdEventiServer rather than through id_server.
            formIdServer = getIntent().getIntExtra("id_form_server",-1);
            contactId = getIntent().getLongExtra("_id",-1);

            Form formFromDB = database.getFormByIdServer(formIdServer);

            Eventi eventoDB = database.getEventiByIdServer(formFromDB.getIdEventiServer());

            // When the event is missing the header keeps its layout defaults, but the save button
            // text still changes to the update label.
            if(eventoDB != null) {

                if(eventoDB.getLogoPath() != null && !eventoDB.getLogoPath().isEmpty()) {

                    Picasso
                            .get()
                            .load(eventoDB.getLogoPath())
                            .placeholder(R.drawable.placeholder)
                            .into(eventLogo);

                }

                title.setText(getResources().getString(R.string.update_contact_label));
                eventName.setText(eventoDB.getNome());
                eventDate.setText(eventoDB.getDataInizioToString() + " - " + eventoDB.getDataFineToString());

            }

            saveButton.setText(getResources().getString(R.string.update_contact));

        }

        // createForm runs last because it needs formIdServer and, in update mode, contactId to
        // prefill the inputs.
        createForm();

    }

    /**
     * Builds the whole form in three steps: it loads every section's fields and options into
     * fieldsInSection, adds one toolbar button per section, and then adds one container per
     * section with one view block per field, prefilling stored values when a contact is being
     * edited.
     */
    private void createForm() {

        // Stays null for a new contact, which is how every field branch below knows there is
        // nothing to prefill.
        List<CampiContatto> bindedToContact = null;

        if(contactId > -1) {

            bindedToContact = database.getCampiContattiByIdContatto(contactId);

        }

        fieldsInSection = new LinkedHashMap<>();

        // Fields and their options are loaded once here, and every later pass (building,
        // validating, saving) reads this map instead of querying the database again.
        for(SezioniForm section : database.getSezioniFormByIdFormServer(formIdServer)) {

            Map<Campi,ArrayList<CampiValori>> fields = new LinkedHashMap<>();

            ArrayList<Campi> campi = database.getCampiByIdSezioneServer(section.getIdServer());

            for(Campi field : campi) {

                fields.put(field,database.getCampiValoriByCampoIdServer(field.getIdServer()));

            }

            fieldsInSection.put(section,fields);

        }

        LinearLayout sectionsToolbar = findViewById(R.id.section_toolbar_container);

        // n works as a first-iteration flag: it starts at 1, so only the first toolbar button is
        // drawn as selected, and it is then set to 0.
        int n = 1;

        for(SezioniForm section : fieldsInSection.keySet()) {

            LinearLayout sectionToolbarButton = new LinearLayout(this);
            // Each toolbar button is a quarter of the screen width plus 20dp side margins; on a
            // 1080 px wide screen that gives a 270 px button.
            int sectionToolbarButtonWidth = Utils.getScreenWidth(this) / 4;
            LinearLayout.LayoutParams layoutButton = new LinearLayout.LayoutParams(sectionToolbarButtonWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
            sectionToolbarButton.setLayoutParams(layoutButton);
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) sectionToolbarButton.getLayoutParams();
            layoutParams.gravity = Gravity.CENTER_HORIZONTAL | Gravity.CENTER;
            layoutParams.setMargins((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, getResources().getDisplayMetrics()), 0, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, getResources().getDisplayMetrics()), 0);
            sectionToolbarButton.setLayoutParams(layoutParams);
            sectionToolbarButton.setGravity(Gravity.CENTER);
            sectionToolbarButton.setVerticalGravity(Gravity.CENTER_VERTICAL);
            sectionToolbarButton.setOrientation(LinearLayout.VERTICAL);
            // The section name is the link between this toolbar button and the section container,
            // which gets the same tag, and onClick scrolls to the first view found with that tag,
            // so two sections with the same name lead to the same place.
            sectionToolbarButton.setTag(section.getNome());
            sectionToolbarButton.setOnClickListener(this);

            AppCompatTextView sectionTitle = new AppCompatTextView(this);

            LinearLayout.LayoutParams sectionTitleLayout = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, getResources().getDisplayMetrics()));
            sectionTitle.setLayoutParams(sectionTitleLayout);
            sectionTitle.setText(section.getNome());
            sectionTitle.setSingleLine(true);
            sectionTitle.setGravity(Gravity.CENTER);
            sectionTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX,getResources().getDimensionPixelSize(R.dimen.form_section_title_toolbar_text));
            // Autosizing shrinks a long section title in 1 px steps from
            // form_section_title_toolbar_text down to font_min so it stays on one 50dp line.
            TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(sectionTitle, getResources().getDimensionPixelSize(R.dimen.font_min), getResources().getDimensionPixelSize(R.dimen.form_section_title_toolbar_text),1, TypedValue.COMPLEX_UNIT_PX);
            sectionTitle.setTextColor(ContextCompat.getColor(this,R.color.unselected_form_section_label));

            // A 5dp coloured bar under the title marks the selected section; onClick,
            // onScrollChanged and onBottomReached toggle it between VISIBLE and GONE.
            LinearLayout selectedRow = new LinearLayout(this);
            selectedRow.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, getResources().getDisplayMetrics())));
            selectedRow.setVisibility(View.GONE);

            if(n != 0) {

                sectionTitle.setTextColor(ContextCompat.getColor(this,R.color.form_section_label));
                selectedRow.setVisibility(View.VISIBLE);
                n = 0;

            }

            selectedRow.setBackgroundColor(ContextCompat.getColor(this,R.color.toolbar_form_selected));


            sectionToolbarButton.addView(sectionTitle);
            sectionToolbarButton.addView(selectedRow);

            sectionsToolbar.addView(sectionToolbarButton);
            sectionsToolbar.setId(section.hashCode());

        }

        LinearLayout form = findViewById(R.id.form_container);
        // Bottom padding equal to the form_save_button_height dimension lets the last field scroll
        // clear of a strip that tall.
        form.setPadding(0, 0, 0, getResources().getDimensionPixelSize(R.dimen.form_save_button_height));
        // n is reused as the first-iteration flag, so only the first section container skips the
        // 15dp top margin.
        n = 1;

        for(SezioniForm section : fieldsInSection.keySet()) {

            LinearLayout sectionContainer = new LinearLayout(this);
            LinearLayout.LayoutParams sectionContainerLayout = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT,1);
            sectionContainer.setLayoutParams(sectionContainerLayout);
            sectionContainer.setOrientation(LinearLayout.VERTICAL);
            // Same tag as the matching toolbar button; onClick looks this container up by tag to
            // scroll to it.
            sectionContainer.setTag(section.getNome());

            if(n != 0) {

                n = 0;

            } else {

                LinearLayout.LayoutParams paramsSectionContainer = (LinearLayout.LayoutParams) sectionContainer.getLayoutParams();
                paramsSectionContainer.setMargins(0,(int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, getResources().getDisplayMetrics()),0,0);
                sectionContainer.setLayoutParams(paramsSectionContainer);

            }

            // 60dp header with the section name at its bottom and a 20dp gap before the fields.
            LinearLayout sectionHeader = new LinearLayout(this);
            LinearLayout.LayoutParams sectionHeaderLayout = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 60, getResources().getDisplayMetrics()));
            sectionHeader.setLayoutParams(sectionHeaderLayout);
            sectionHeader.setGravity(Gravity.BOTTOM);
            LinearLayout.LayoutParams paramsSectionHeader = (LinearLayout.LayoutParams) sectionHeader.getLayoutParams();
            paramsSectionHeader.setMargins(0,0,0,(int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, getResources().getDisplayMetrics()));
            sectionHeader.setBackgroundColor(ContextCompat.getColor(this,R.color.section_header_background));

            LinearLayout sectionBody = new LinearLayout(this);
            LinearLayout.LayoutParams sectionBodyLayout = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);
            sectionBody.setLayoutParams(sectionBodyLayout);
            sectionBody.setOrientation(LinearLayout.VERTICAL);
            sectionBody.setPadding((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, getResources().getDisplayMetrics()),0,(int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, getResources().getDisplayMetrics()),0);

            AppCompatTextView sectionLabel = new AppCompatTextView(this);
            sectionLabel.setText(section.getNome());
            LinearLayout.LayoutParams layoutSectionLabel = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
            layoutSectionLabel.setMargins((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, getResources().getDisplayMetrics()),0,0,(int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, getResources().getDisplayMetrics()));

            sectionLabel.setLayoutParams(layoutSectionLabel);
            sectionLabel.setTextColor(ContextCompat.getColor(this,R.color.form_section_label));

            sectionHeader.addView(sectionLabel);

            for(Campi campo : fieldsInSection.get(section).keySet()) {

                // Each field gets a vertical block whose first child is the label row only when
                // the label text is non-empty. The choice and image branches read getChildAt(0)
                // and handle the null that occurs when no label was added.
                LinearLayout fieldBlock = new LinearLayout(this);

                LinearLayout.LayoutParams fieldBlockLayout = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                fieldBlockLayout.setMargins(0,(int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, getResources().getDisplayMetrics()),0,0);
                fieldBlock.setLayoutParams(fieldBlockLayout);
                fieldBlock.setOrientation(LinearLayout.VERTICAL);

                LinearLayout labelRow = new LinearLayout(this);
                LinearLayout.LayoutParams labelRowLayout = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);
                labelRow.setLayoutParams(labelRowLayout);

                AppCompatTextView fieldLabel = new AppCompatTextView(this);

                ViewGroup.LayoutParams layoutFieldLabel = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT);

                fieldLabel.setLayoutParams(layoutFieldLabel);

                String text = campo.getLabel();

                if(text != null && !text.isEmpty()) {

                    // Required fields show a trailing asterisk, e.g. "Email" becomes "Email *".
                    if(campo.isObbligatorio()) {

                        text = text.concat(" *");

                    }

                    fieldLabel.setText(text);
                    fieldLabel.setGravity(Gravity.BOTTOM | Gravity.START);
                    fieldLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP,LABEL_TEXT_SIZE);
                    fieldLabel.setSingleLine(true);
                    fieldLabel.setTextColor(ContextCompat.getColor(this,R.color.field_label));

                    labelRow.addView(fieldLabel);
                    fieldBlock.addView(labelRow);

                }

                // The text and choice branches compare this uppercased value, while the image
                // branch and checkField compare getTipoView() as stored, so a lowercase stored
                // type is built here but is not read back by checkField.
                String viewOption = campo.getTipoView().toUpperCase();

                //TESTO
                if(campo.getEnumTipologia() == Tipologie.TESTO) {

                    // MAIL and PHONE get a button beside the input; EDITTEXT and NUMERICO get a
                    // plain single-line input.
                    if(viewOption.equals(ViewTesto.EDITTEXT.name()) || viewOption.equals(ViewTesto.MAIL.name()) || viewOption.equals(ViewTesto.PHONE.name()) || viewOption.equals(ViewTesto.NUMERICO.name())) {

                        if(viewOption.equals(ViewTesto.MAIL.name())) {

                            LinearLayout editTextWithButtonContainer = new LinearLayout(this);
                            editTextWithButtonContainer.setOrientation(LinearLayout.HORIZONTAL);
                            editTextWithButtonContainer.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, getResources().getDisplayMetrics())));

                            EditText fieldInput = new EditText(this);
                            fieldInput.setTextColor(ContextCompat.getColor(this,R.color.field_value));
                            fieldInput.setBackground(ContextCompat.getDrawable(this,R.drawable.edit_text_border));
                            fieldInput.setTextSize(TypedValue.COMPLEX_UNIT_SP,FIELD_TEXT_SIZE);

                            fieldInput.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, getResources().getDisplayMetrics()),1));
                            fieldInput.setSingleLine(true);
                            // The id campo.hashCode() is how checkField finds this EditText again
                            // to read the typed text.
                            fieldInput.setId(campo.hashCode());
                            String hint = getString(R.string.insert) + " " + campo.getLabel();
                            fieldInput.setHint(hint);

                            // Sets TextView's private mCursorDrawableRes through reflection to use
                            // R.drawable.cursor; where the field is missing or blocked, the
                            // exception is printed and the default cursor stays.
                            try {

                                Field f = TextView.class.getDeclaredField("mCursorDrawableRes");
                                f.setAccessible(true);
                                f.set(fieldInput, R.drawable.cursor);

                            } catch (Exception ignored) {

                                ignored.printStackTrace();

                            }

                            fieldInput.setPadding((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics()),0,(int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics()),0);
                            fieldInput.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);

                            ImageView send = new ImageView(this);
                            send.setLayoutParams(new LinearLayout.LayoutParams((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, getResources().getDisplayMetrics()),(int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, getResources().getDisplayMetrics()),0));

                            LinearLayout.LayoutParams sendLayout = (LinearLayout.LayoutParams) send.getLayoutParams();
                            // Weight 0 keeps the 50dp action button at a fixed size while the
                            // input, with weight 1, takes the rest of the row.
                            sendLayout.weight = 0f;
                            send.setLayoutParams(sendLayout);

                            send.setImageDrawable(ContextCompat.getDrawable(this,R.drawable.action_mail_2));
                            send.setScaleType(ImageView.ScaleType.CENTER);

                            // Opens a mail chooser only for a non-empty address that passes
                            // checkMail; anything else shows the wrong_mail dialog. Subject and
                            // body are fixed strings.
                            send.setOnClickListener(view -> {

                                String mail = fieldInput.getText().toString();

                                if(!mail.isEmpty() && checkMail(mail)) {

                                    Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto",mail, null));
                                    intent.putExtra(Intent.EXTRA_SUBJECT, "Mail Object");
                                    intent.putExtra(Intent.EXTRA_TEXT, "Mail Text");
                                    startActivity(Intent.createChooser(intent, "Send email"));

                                } else {

                                    DialogController.showFragment(R.string.wrong_mail,null,this,null);

                                }

                            });

                            // Prefill uses the first stored CampiContatto whose getIdCampiServer
                            // equals this field's server id; later matches are ignored.
                            if(bindedToContact != null) {

                                for(CampiContatto campoContatto : bindedToContact) {

                                    if(campoContatto.getIdCampiServer() == campo.getIdServer()) {

                                        fieldInput.setText(campoContatto.getValore());
                                        break;

                                    }

                                }

                            }

                            editTextWithButtonContainer.addView(fieldInput);
                            editTextWithButtonContainer.addView(send);
                            fieldBlock.addView(editTextWithButtonContainer);

                        } else if(viewOption.equals(ViewTesto.PHONE.name())) {

                            LinearLayout editTextWithButtonContainer = new LinearLayout(this);
                            editTextWithButtonContainer.setOrientation(LinearLayout.HORIZONTAL);
                            editTextWithButtonContainer.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, getResources().getDisplayMetrics())));

                            EditText fieldInput = new EditText(this);
                            fieldInput.setTextColor(ContextCompat.getColor(this,R.color.field_value));
                            fieldInput.setBackground(ContextCompat.getDrawable(this,R.drawable.edit_text_border));
                            fieldInput.setTextSize(TypedValue.COMPLEX_UNIT_SP,FIELD_TEXT_SIZE);

                            fieldInput.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, getResources().getDisplayMetrics()),1));
                            fieldInput.setSingleLine(true);
                            fieldInput.setId(campo.hashCode());
                            String hint = getString(R.string.insert) + " " + campo.getLabel();
                            fieldInput.setHint(hint);

                            try {

                                Field f = TextView.class.getDeclaredField("mCursorDrawableRes");
                                f.setAccessible(true);
                                f.set(fieldInput, R.drawable.cursor);

                            } catch (Exception ignored) {

                                ignored.printStackTrace();

                            }

                            fieldInput.setPadding((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics()),0,(int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics()),0);
                            fieldInput.setInputType(InputType.TYPE_CLASS_PHONE);

                            ImageView send = new ImageView(this);
                            send.setLayoutParams(new LinearLayout.LayoutParams((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, getResources().getDisplayMetrics()),(int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, getResources().getDisplayMetrics()),0));
                            LinearLayout.LayoutParams sendLayout = (LinearLayout.LayoutParams) send.getLayoutParams();
                            sendLayout.weight = 0f;
                            send.setLayoutParams(sendLayout);

                            send.setImageDrawable(ContextCompat.getDrawable(this,R.drawable.action_call_2));
                            send.setScaleType(ImageView.ScaleType.CENTER);

                            // Dials through an ACTION_VIEW tel: URI built from whatever text is
                            // present; only an empty input is rejected, with the wrong_phone
                            // dialog.
                            send.setOnClickListener(view -> {

                                String phone = fieldInput.getText().toString();

                                if(!phone.isEmpty()) {

                                    Intent dialIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("tel: " + phone));
                                    startActivity(dialIntent);

                                } else {

                                    DialogController.showFragment(R.string.wrong_phone,null,this,null);

                                }

                            });

                            if(bindedToContact != null) {

                                for(CampiContatto campoContatto : bindedToContact) {

                                    if(campoContatto.getIdCampiServer() == campo.getIdServer()) {

                                        fieldInput.setText(campoContatto.getValore());
                                        break;

                                    }

                                }

                            }

                            editTextWithButtonContainer.addView(fieldInput);
                            editTextWithButtonContainer.addView(send);
                            fieldBlock.addView(editTextWithButtonContainer);

                        } else {

                            // EDITTEXT and NUMERICO share this plain input; they differ only in
                            // the input type set below.
                            EditText fieldInput = new EditText(this);
                            fieldInput.setTextColor(ContextCompat.getColor(this,R.color.field_value));
                            fieldInput.setBackground(ContextCompat.getDrawable(this,R.drawable.edit_text_border));
                            fieldInput.setTextSize(TypedValue.COMPLEX_UNIT_SP,FIELD_TEXT_SIZE);

                            fieldInput.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, getResources().getDisplayMetrics())));
                            fieldInput.setSingleLine(true);
                            fieldInput.setId(campo.hashCode());
                            String hint = getString(R.string.insert) + " " + campo.getLabel();
                            fieldInput.setHint(hint);

                            try {

                                Field f = TextView.class.getDeclaredField("mCursorDrawableRes");
                                f.setAccessible(true);
                                f.set(fieldInput, R.drawable.cursor);

                            } catch (Exception ignored) {

                                ignored.printStackTrace();

                            }

                            fieldInput.setPadding((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics()),0,(int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics()),0);

                            // NUMERICO opens the number keyboard; EDITTEXT gets
                            // TYPE_TEXT_FLAG_CAP_WORDS.
                            if(viewOption.equals(ViewTesto.NUMERICO.name())) {

                                fieldInput.setInputType(InputType.TYPE_CLASS_NUMBER);

                            } else {

                                fieldInput.setInputType(InputType.TYPE_TEXT_FLAG_CAP_WORDS);

                            }

                            if(bindedToContact != null) {

                                for(CampiContatto campoContatto : bindedToContact) {

                                    if(campoContatto.getIdCampiServer() == campo.getIdServer()) {

                                        fieldInput.setText(campoContatto.getValore());
                                        break;

                                    }

                                }

                            }

                            fieldBlock.addView(fieldInput);

                        }

                    } else if(viewOption.equals(ViewTesto.TEXTAREA.name())) {

                        // TEXTAREA is a 150dp multi-line box with text starting top-left.
                        // IME_FLAG_NO_ENTER_ACTION keeps Enter inserting a newline instead of
                        // running an editor action.
                        EditText fieldInput = new EditText(this);

                        fieldInput.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 150, getResources().getDisplayMetrics())));
                        fieldInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
                        fieldInput.setImeOptions(EditorInfo.IME_FLAG_NO_ENTER_ACTION);
                        fieldInput.setTextColor(ContextCompat.getColor(this,R.color.field_value));
                        fieldInput.setBackground(ContextCompat.getDrawable(this,R.drawable.edit_text_border));
                        fieldInput.setTextSize(TypedValue.COMPLEX_UNIT_SP,FIELD_TEXT_SIZE);
                        fieldInput.setEms(10);
                        fieldInput.setGravity(Gravity.START | Gravity.TOP);
                        fieldInput.setId(campo.hashCode());
                        fieldInput.setPadding((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3, getResources().getDisplayMetrics()), 0, 0, 0);

                        try {

                            Field f = TextView.class.getDeclaredField("mCursorDrawableRes");
                            f.setAccessible(true);
                            f.set(fieldInput, R.drawable.cursor);

                        } catch (Exception ignored) {

                            ignored.printStackTrace();

                        }

                        if(bindedToContact != null) {

                            for(CampiContatto campoContatto : bindedToContact) {

                                if(campoContatto.getIdCampiServer() == campo.getIdServer()) {

                                    fieldInput.setText(campoContatto.getValore());
                                    break;

                                }

                            }

                        }

                        fieldBlock.addView(fieldInput);

                    }

                }
                //SCELTA SINGOLA
                else if(campo.getEnumTipologia() == Tipologie.SCELTA_SINGOLA) {

                    // For choice fields the label row, when present, gets a bordered background
                    // and 15dp padding above and below.
                    LinearLayout labelContainer = (LinearLayout) fieldBlock.getChildAt(0);

                    if(labelContainer != null) {

                        AppCompatTextView labelText = (AppCompatTextView) labelContainer.getChildAt(0);

                        if(labelText != null) {

                            labelText.setBackground(ContextCompat.getDrawable(this,R.drawable.form_field_label_border));
                            labelText.setPadding(0, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, getResources().getDisplayMetrics()), 0, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, getResources().getDisplayMetrics()));

                        }

                    }

                    //RADIOBUTTON
                    if(viewOption.equals(ViewSingole.RADIOBUTTON.name())) {

                        // The group's id is campo.hashCode() and each button's id is its option's
                        // hashCode(); checkFieldValue uses both to map the checked button back to
                        // its CampiValori.
                        RadioGroup radioGroup = new RadioGroup(this);
                        radioGroup.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                        radioGroup.setOrientation(LinearLayout.VERTICAL);
                        radioGroup.setId(campo.hashCode());

                        for (CampiValori campoValore : fieldsInSection.get(section).get(campo)) {

                            RadioButton radioButton = new RadioButton(this);
                            // The label gets two leading spaces, so the text stored on save is "
                            // " plus the label; prefill still matches because it compares the
                            // lowercased, trimmed tag.
                            radioButton.setText("  " + campoValore.getLabel());
                            radioButton.setTextColor(ContextCompat.getColor(this, R.color.field_value));

                            RadioGroup.LayoutParams radioLayout = new RadioGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

                            // Compared by reference against the last option in the list: the last
                            // button also gets a 15dp bottom margin, the others only a top margin.
                            if (fieldsInSection.get(section).get(campo).get(fieldsInSection.get(section).get(campo).size() - 1) == campoValore) {

                                radioLayout.setMargins(0, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, getResources().getDisplayMetrics()), 0, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, getResources().getDisplayMetrics()));

                            } else {

                                radioLayout.setMargins(0, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, getResources().getDisplayMetrics()), 0, 0);

                            }

                            radioButton.setLayoutParams(radioLayout);

                            radioButton.setButtonDrawable(ContextCompat.getDrawable(this, R.drawable.radiobuttontheme));
                            radioButton.setTextColor(ContextCompat.getColor(this, R.color.field_label));
                            radioButton.setTextSize(TypedValue.COMPLEX_UNIT_SP,FIELD_TEXT_SIZE);
                            radioButton.setId(campoValore.hashCode());
                            // A stored value "  Yes" is lowercased and trimmed to "yes" during
                            // prefill, which matches the tag set here from label "Yes".
                            radioButton.setTag(campoValore.getLabel().toLowerCase().trim());

                            radioGroup.addView(radioButton);

                            // Setting the listener inside the loop replaces it on each pass; the
                            // one left on the group recolors the checked button with field_value
                            // and every other button with field_label.
                            radioGroup.setOnCheckedChangeListener((radioGroup1, i) -> {

                                for (int y = 0; y < radioGroup1.getChildCount(); y++) {

                                    RadioButton radioCheckedButton = (RadioButton)  radioGroup1.getChildAt(y);

                                    if (radioCheckedButton.getId() == i) {

                                        radioCheckedButton.setTextColor(ContextCompat.getColor(this,R.color.field_value));

                                    } else {

                                        radioCheckedButton.setTextColor(ContextCompat.getColor(this,R.color.field_label));

                                    }

                                }

                            });

                        }

                        // Stored value chosen: the matching button is checked by tag, and when no
                        // tag matches nothing is checked.
                        if(bindedToContact != null) {

                            for(CampiContatto campoContatto : bindedToContact) {

                                if(campoContatto.getIdCampiServer() == campo.getIdServer()) {

                                    RadioButton radioButton = radioGroup.findViewWithTag(campoContatto.getValore().toLowerCase().trim());

                                    if(radioButton != null) radioButton.setChecked(true);

                                    break;

                                }

                            }

                        } else {

                            RadioButton defaultRadioButton = (RadioButton) radioGroup.getChildAt(0);

                        }

                        fieldBlock.addView(radioGroup);

                    }

                }
                //SCELTA MULTIPLA
                else if (campo.getEnumTipologia() == Tipologie.SCELTA_MULTIPLA) {

                    LinearLayout labelContainer = (LinearLayout) fieldBlock.getChildAt(0);

                    if(labelContainer != null) {

                        AppCompatTextView labelText = (AppCompatTextView) labelContainer.getChildAt(0);

                        if(labelText != null) {

                            labelText.setBackground(ContextCompat.getDrawable(this,R.drawable.form_field_label_border));
                            labelText.setPadding(0, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, getResources().getDisplayMetrics()), 0, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, getResources().getDisplayMetrics()));

                        }

                    }

                    //CHECKBOX
                    if(viewOption.equals(ViewMultiple.CHECKBOX.name())) {

                        // Options go into horizontal rows inside a vertical container whose id is
                        // campo.hashCode(), which checkFieldValue walks row by row.
                        LinearLayout checkboxContainer = new LinearLayout(this);
                        LinearLayout lin1 = new LinearLayout(this);

                        ViewGroup.LayoutParams checkboxContainerLayout = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

                        lin1.setLayoutParams(checkboxContainerLayout);
                        lin1.setOrientation(LinearLayout.HORIZONTAL);

                        checkboxContainer.setLayoutParams(checkboxContainerLayout);
                        checkboxContainer.setOrientation(LinearLayout.VERTICAL);
                        checkboxContainer.setId(campo.hashCode());


                        // count reaches 1 after the first checkbox, so each later option starts a
                        // new row; with three options this gives three rows of one checkbox each.
                        int count = 0;

                        for (CampiValori campoValore : fieldsInSection.get(section).get(campo)) {

                            if(count == 1) {

                                ViewGroup.LayoutParams checkboxLayout1 = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

                                count = 0;
                                lin1 = new LinearLayout(this);
                                lin1.setLayoutParams(checkboxLayout1);

                            }

                            CheckBox checkBox = new CheckBox(this);

                            checkBox.setText(campoValore.getLabel());
                            checkBox.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
                            checkBox.setTextColor(ContextCompat.getColor(this, R.color.field_value));

                            RadioGroup.LayoutParams checkboxLayout = new RadioGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

                            if (fieldsInSection.get(section).get(campo).get(fieldsInSection.get(section).get(campo).size() - 1) == campoValore) {

                                checkboxLayout.setMargins(0, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, getResources().getDisplayMetrics()), 0, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, getResources().getDisplayMetrics()));

                            } else {

                                checkboxLayout.setMargins(0, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, getResources().getDisplayMetrics()), 0, 0);

                            }

                            checkBox.setPadding(checkBox.getPaddingLeft() + (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getResources().getDisplayMetrics()), checkBox.getPaddingTop(), checkBox.getPaddingRight(), checkBox.getPaddingBottom());

                            checkBox.setLayoutParams(checkboxLayout);

                            checkBox.setButtonDrawable(ContextCompat.getDrawable(this, R.drawable.checkboxtheme));
                            checkBox.setTextColor(ContextCompat.getColor(this, R.color.field_label));
                            checkBox.setTextSize(TypedValue.COMPLEX_UNIT_SP,FIELD_TEXT_SIZE);
                            checkBox.setId(campoValore.hashCode());
                            // The tag and text both hold the plain label, and stored values are
                            // matched against the text exactly, without trimming or case folding.
                            checkBox.setTag(campoValore.getLabel());
                            checkBox.setChecked(false);

                            checkBox.setOnCheckedChangeListener((compoundButton, b) -> {
                                if (b) {
                                    compoundButton.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.field_value));
                                } else {
                                    compoundButton.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.field_label));
                                }
                            });

                            lin1.addView(checkBox);
                            // Removing and re-adding the current row keeps it in the container
                            // exactly once while it is reused for the next option.
                            checkboxContainer.removeView(lin1);
                            checkboxContainer.addView(lin1);

                            count++;

                        }

                        // Stored selections for this field and contact; for a new contact
                        // contactId is still -1 at this point. A box is checked when a stored
                        // value equals its text exactly.
                        List<CampiContatto> checked = database.getCampiContattiByIdCampoServerIdContatto(campo.getIdServer(), contactId);

                        for (CampiContatto campoContatto : checked) {

                            for (int i = 0; i < checkboxContainer.getChildCount(); i++) {

                                LinearLayout linearLayout = (LinearLayout) checkboxContainer.getChildAt(i);

                                for (int j = 0; j < linearLayout.getChildCount(); j++) {

                                    if (campoContatto.getValore().equals(((CheckBox) linearLayout.getChildAt(j)).getText().toString())) {

                                        CheckBox checkBox = (CheckBox) linearLayout.getChildAt(j);
                                        checkBox.setChecked(true);

                                    }

                                }

                            }

                        }

                        fieldBlock.addView(checkboxContainer);

                    }

                }
                //IMMAGINI
                else if(campo.getEnumTipologia() == Tipologie.IMMAGINE) {

                    // Exact, case-sensitive comparison with IMAGEVIEW, unlike the uppercased
                    // viewOption used by the other branches.
                    if(campo.getTipoView().equals(ViewImmagine.IMAGEVIEW.name())) {

                        LinearLayout labelContainer = (LinearLayout) fieldBlock.getChildAt(0);

                        if(labelContainer != null) {

                            // The label row is shrunk to wrap its content so it does not stretch
                            // above the image box.
                            labelContainer.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

                        }

                        ImageView cameraButton = new ImageView(this);
                        RelativeLayout imageContainer = new RelativeLayout(this);

                        cameraButton.setScaleType(ImageView.ScaleType.FIT_CENTER);
                        cameraButton.setId(cameraButton.hashCode());
                        cameraButton.setImageResource(R.drawable.foto);

                        ImageView deleteButton = new ImageView(this);
                        deleteButton.setScaleType(ImageView.ScaleType.FIT_CENTER);
                        deleteButton.setId(deleteButton.hashCode());
                        deleteButton.setImageResource(R.drawable.delete_icon);

                        // Box height is half of the screen width minus four 5dp gaps; at 1080 px
                        // and a density of 3 that is (1080 - 4 × 15) / 2 = 510 px.
                        int w = (Utils.getScreenWidth(this) - (((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, getResources().getDisplayMetrics())) * 4)) / 2;

                        LinearLayout.LayoutParams imageContainerLayout = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,w,1);
                        imageContainerLayout.setMargins((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, getResources().getDisplayMetrics()),0,(int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, getResources().getDisplayMetrics()),0);


                        imageContainer.setLayoutParams(imageContainerLayout);
                        imageContainer.setPadding(
                                (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, getResources().getDisplayMetrics()),
                                (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, getResources().getDisplayMetrics()),
                                (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, getResources().getDisplayMetrics()),
                                (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, getResources().getDisplayMetrics())
                        );
                        imageContainer.setGravity(Gravity.CENTER);

                        imageContainer.setBackground(ContextCompat.getDrawable(this,R.drawable.photo_preview_border));

                        ImageView preview = new ImageView(this);

                        RelativeLayout.LayoutParams previewLayout = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                        previewLayout.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                        previewLayout.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                        previewLayout.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                        previewLayout.addRule(RelativeLayout.ALIGN_PARENT_TOP);

                        preview.setLayoutParams(previewLayout);

                        preview.setAdjustViewBounds(true);
                        preview.setScaleType(ImageView.ScaleType.FIT_CENTER);

                        // 80dp camera button at the bottom right, inset 15dp. The delete button
                        // below is the same size but inset 105dp from the right, leaving a 10dp
                        // gap to the left of the camera button.
                        RelativeLayout.LayoutParams buttonLayout = new RelativeLayout.LayoutParams((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 80, getResources().getDisplayMetrics()),(int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 80, getResources().getDisplayMetrics()));
                        buttonLayout.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                        buttonLayout.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                        buttonLayout.setMargins(0,0,(int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, getResources().getDisplayMetrics()),(int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, getResources().getDisplayMetrics()));
                        cameraButton.setLayoutParams(buttonLayout);

                        RelativeLayout.LayoutParams removeButtonLayout = new RelativeLayout.LayoutParams((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 80, getResources().getDisplayMetrics()),(int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 80, getResources().getDisplayMetrics()));
                        removeButtonLayout.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                        removeButtonLayout.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                        removeButtonLayout.setMargins(0,0,(int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 105, getResources().getDisplayMetrics()),(int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, getResources().getDisplayMetrics()));
                        deleteButton.setLayoutParams(removeButtonLayout);

                        int fieldTag = campo.hashCode();

                        // The preview's id is campo.hashCode(), so checkField can read its tag,
                        // and the tag holds the saved image path.
                        preview.setId(campo.hashCode());

                        // two consecutive request codes: the preview and the camera button
                        int requestCode = PHOTO_REQUEST_CODE;
                        // With the counter at 4, the preview is stored under code 4, the camera
                        // button under 5, and the counter ends at 6; the lambdas below capture 4.
                        fromRequestToId.put(PHOTO_REQUEST_CODE++,preview.getId());
                        fromRequestToId.put(PHOTO_REQUEST_CODE++,cameraButton.getId());
                        Log.i("photo","REQUEST CODE: " + requestCode);
                        Log.i("photo","FROM REQUEST TO ID: " + fromRequestToId);

                        cameraButton.setOnClickListener((view) -> {

                            Log.i("photo","PASSED REQUEST 1: " + requestCode);
                            cameraIntent(requestCode);

                        });

                        deleteButton.setOnClickListener((view) -> {

                            cancellaImmagine(requestCode);

                        });

                        // Tapping the preview opens the image full screen, but only once the tag
                        // holds a non-empty path.
                        preview.setOnClickListener((view) -> {

                            String path = (String)preview.getTag();

                            if(path != null && !path.isEmpty()) {

                                Intent intent = new Intent(this,FullScreenActivity.class);
                                intent.putExtra(PATH,path);

                                startActivity(intent);

                            }

                        });

                        // A stored path is loaded after the first layout pass so the preview
                        // already has a size; the listener removes itself so this runs once. The
                        // tag is also set, so saving without changes keeps the stored path.
                        if(bindedToContact != null) {

                            for(CampiContatto campoContatto : bindedToContact) {

                                if(campoContatto.getIdCampiServer() == campo.getIdServer() && campoContatto.getValore() != null) {

                                    ViewTreeObserver vto = preview.getViewTreeObserver();
                                    vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

                                        @Override
                                        public void onGlobalLayout() {

                                            int w = preview.getWidth();
                                            int h = preview.getHeight();

                                            preview.setTag(campoContatto.getValore());
                                            setPic(preview,w,h,campoContatto.getValore());

                                            preview.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                                        }

                                    });

                                    // The camera button shows the edit icon when the field already
                                    // has an image.
                                    cameraButton.setImageResource(R.drawable.edit);

                                    break;

                                }

                            }

                        }

                        imageContainer.addView(preview);
                        imageContainer.addView(cameraButton);
                        imageContainer.addView(deleteButton);
                        fieldBlock.addView(imageContainer);

                        fieldBlock.setTag(fieldTag);

                    } else if(campo.getTipoView().equals(ViewImmagine.SIGNATURE.name())) {

                        LinearLayout labelContainer = (LinearLayout) fieldBlock.getChildAt(0);

                        if(labelContainer != null) {

                            labelContainer.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

                        }

                        ImageView cameraButton = new ImageView(this);
                        RelativeLayout imageContainer = new RelativeLayout(this);

                        cameraButton.setScaleType(ImageView.ScaleType.FIT_CENTER);
                        cameraButton.setId(cameraButton.hashCode());
                        cameraButton.setImageResource(R.drawable.edit);

                        ImageView deleteButton = new ImageView(this);
                        deleteButton.setScaleType(ImageView.ScaleType.FIT_CENTER);
                        deleteButton.setId(deleteButton.hashCode());
                        deleteButton.setImageResource(R.drawable.delete_icon);

                        int w = (Utils.getScreenWidth(this) - (((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, getResources().getDisplayMetrics())) * 4)) / 2;

                        LinearLayout.LayoutParams imageContainerLayout = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,w,1);
                        imageContainerLayout.setMargins((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, getResources().getDisplayMetrics()),0,(int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, getResources().getDisplayMetrics()),0);


                        imageContainer.setLayoutParams(imageContainerLayout);
                        imageContainer.setPadding(
                                (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, getResources().getDisplayMetrics()),
                                (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, getResources().getDisplayMetrics()),
                                (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, getResources().getDisplayMetrics()),
                                (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, getResources().getDisplayMetrics())
                        );
                        imageContainer.setGravity(Gravity.CENTER);

                        imageContainer.setBackground(ContextCompat.getDrawable(this,R.drawable.photo_preview_border));

                        ImageView preview = new ImageView(this);

                        RelativeLayout.LayoutParams previewLayout = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                        previewLayout.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                        previewLayout.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                        previewLayout.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                        previewLayout.addRule(RelativeLayout.ALIGN_PARENT_TOP);

                        preview.setLayoutParams(previewLayout);

                        preview.setAdjustViewBounds(true);
                        preview.setScaleType(ImageView.ScaleType.FIT_CENTER);

                        RelativeLayout.LayoutParams buttonLayout = new RelativeLayout.LayoutParams((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 80, getResources().getDisplayMetrics()),(int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 80, getResources().getDisplayMetrics()));
                        buttonLayout.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                        buttonLayout.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                        buttonLayout.setMargins(0,0,(int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, getResources().getDisplayMetrics()),(int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, getResources().getDisplayMetrics()));
                        cameraButton.setLayoutParams(buttonLayout);

                        RelativeLayout.LayoutParams removeButtonLayout = new RelativeLayout.LayoutParams((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 80, getResources().getDisplayMetrics()),(int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 80, getResources().getDisplayMetrics()));
                        removeButtonLayout.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                        removeButtonLayout.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                        removeButtonLayout.setMargins(0,0,(int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 105, getResources().getDisplayMetrics()),(int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, getResources().getDisplayMetrics()));
                        deleteButton.setLayoutParams(removeButtonLayout);

                        int fieldTag = campo.hashCode();

                        preview.setId(campo.hashCode());

                        int requestCode = PHOTO_REQUEST_CODE;

                        // The same two-code pairing as for photos, so aggFirma finds the preview
                        // at requestCode and the button at requestCode + 1.
                        fromRequestToId.put(PHOTO_REQUEST_CODE++,preview.getId());
                        fromRequestToId.put(PHOTO_REQUEST_CODE++,cameraButton.getId());
                        Log.i("photo","REQUEST CODE: " + requestCode);
                        Log.i("photo","FROM REQUEST TO ID: " + fromRequestToId);

                        cameraButton.setOnClickListener((view) -> {

                            Log.i("photo","PASSED REQUEST 1: " + requestCode);
                            showFirma(requestCode);

                        });

                        deleteButton.setOnClickListener((view) -> {

                            cancellaImmagine(requestCode);

                        });

                        // Stored signatures are restored in the same way as photos: after layout,
                        // from the file path in the stored value.
                        if(bindedToContact != null) {

                            for(CampiContatto campoContatto : bindedToContact) {

                                if(campoContatto.getIdCampiServer() == campo.getIdServer() && campoContatto.getValore() != null) {

                                    ViewTreeObserver vto = preview.getViewTreeObserver();
                                    vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

                                        @Override
                                        public void onGlobalLayout() {

                                            int w = preview.getWidth();
                                            int h = preview.getHeight();

                                            preview.setTag(campoContatto.getValore());
                                            setPic(preview,w,h,campoContatto.getValore());

                                            preview.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                                        }

                                    });

                                    cameraButton.setImageResource(R.drawable.edit);

                                    break;

                                }

                            }

                        }

                        imageContainer.addView(preview);
                        imageContainer.addView(cameraButton);
                        imageContainer.addView(deleteButton);
                        fieldBlock.addView(imageContainer);

                        fieldBlock.setTag(fieldTag);

                    }

                }

                sectionBody.addView(fieldBlock);

            }

            sectionContainer.addView(sectionHeader);
            sectionContainer.addView(sectionBody);
            form.addView(sectionContainer);

        }

    }

    /**
     * Validates every field without writing, and when at least one value was entered, inserts the
     * Contatti row and runs the checks again with save = true so the field values are written
     * against the new id. The row is stored whether or not the device is online; SendService
     * starts only when it is.
     */
    private void saveContact(boolean checked) {

        if(formIdServer > -1 && !checked && checkSection(false)) {

            // EMPTY is only cleared by the validation pass just run, so a form where every field
            // is blank is rejected here even when no field is required.
            if(EMPTY) {

                DialogController.showFragment(R.string.empty_fields,"alert",this,null);

            } else {

                Contatti contatto = new Contatti();
                contatto.setDataInserimento(new Date());
                contatto.setIdFormServer(formIdServer);
                contatto.setInviato(false);

                // contactId must be set before the second pass because checkField stamps every new
                // CampiContatto with it; in the first pass it was still -1.
                contactId = database.addContatti(contatto);

                if(checkSection(true)) {

                    if (isConnected()) {

                        SendService.start(this,eventIdServer);
                        DialogController.showFragment(getResources().getString(R.string.save_confirm),"ok",this,true);

                    } else {

                        DialogController.showFragment(getResources().getString(R.string.no_connection),"alert",this,true);

                    }

                }

            }

        }

    }

    /**
     * Edits an existing contact: validates without writing, then writes with save = true, marks
     * the contact as modified and not sent, and stores it. SendService starts only when connected,
     * but the update is written in both cases.
     */
    private void updateContact(boolean checked) {

        // A missing contact row makes the whole update a no-op, with no dialog shown.
        Contatti contatti = database.getContattiById(contactId);

        if(contatti != null && !checked && checkSection(false)) {

            if(EMPTY) {

                DialogController.showFragment(R.string.empty_fields,"alert",this,null);

            } else if(checkSection(true)) {

                contatti.setDataModifica(new Date());
                contatti.setInviato(false);

                // The result is set before the confirmation dialog, so the caller gets
                // REQUEST_CODE however this activity is closed afterwards.
                setResult(REQUEST_CODE);

                if (isConnected()) {

                    database.updateContatti(contatti);
                    SendService.start(this,eventIdServer);
                    DialogController.showFragment(getResources().getString(R.string.save_confirm),"ok",this,false);

                } else {

                    database.updateContatti(contatti);
                    DialogController.showFragment(getResources().getString(R.string.no_connection),"alert",this,false);

                }

            }

        }

    }

    /**
     * Checks sections in map order and stops at the first field that fails, which has already
     * shown its own dialog. With save = true, rows for the sections before the failure are already
     * written.
     */
    private boolean checkSection(boolean save) {

        boolean checked;

        for(SezioniForm section : fieldsInSection.keySet()) {

            checked = checkField(section,save);

            if(!checked) return false;

        }

        return true;

    }

    /**
     * Handles one section for both passes. A new contact builds a fresh CampiContatto per field;
     * an update changes the stored row for the field when there is one, or builds a new row
     * otherwise. Rows are written only when save is true. SCELTA_MULTIPLA rows are written inside
     * checkFieldValue, one per checked option, so they are skipped at the end of each branch here.
     */
    private boolean checkField(SezioniForm section,boolean save) {

        for(Campi campo : fieldsInSection.get(section).keySet()) {

            if(!update) {

                CampiContatto temp = new CampiContatto();
                temp.setIdCampiServer(campo.getIdServer());
                temp.setIdContatti(contactId);

                if(campo.getEnumTipologia() == Tipologie.TESTO) {

                    if(campo.getTipoView().equals(ViewTesto.TEXTAREA.name()) || campo.getTipoView().equals(ViewTesto.EDITTEXT.name()) || campo.getTipoView().equals(ViewTesto.NUMERICO.name()) || campo.getTipoView().equals(ViewTesto.PHONE.name()) || campo.getTipoView().equals(ViewTesto.MAIL.name())) {

                        EditText text = findViewById(campo.hashCode());

                        // With no EditText under this id the whole check fails without a dialog,
                        // which can happen when the view type was built under a case-folded name.
                        if(text == null) return false;

                        String content = TextUtils.isEmpty(text.getText()) ? "" : text.getText().toString();

                        // Whitespace-only text counts as empty, but non-blank text is stored
                        // untrimmed, e.g. " Rome " is saved with its spaces.
                        if(!content.trim().isEmpty()) {

                            EMPTY = false;
                            temp.setValore(content);

                        } else if(content.trim().isEmpty() && campo.isObbligatorio()){

                            // The required_field string has its "*" replaced by the field label to
                            // name the missing field.
                            DialogController.showFragment(getResources().getString(R.string.required_field).replace("*", campo.getLabel()),"alert",this,null);
                            return false;

                        }

                    }

                }
                //SCELTA SINGOLA
                else if(campo.getEnumTipologia() == Tipologie.SCELTA_SINGOLA || campo.getEnumTipologia() == Tipologie.SCELTA_MULTIPLA) {

                    // Choice fields only fail when required; an optional unanswered choice passes
                    // with no value set on temp.
                    boolean result = checkFieldValue(campo,temp,section,save);

                    if(campo.isObbligatorio() && !result) {

                        DialogController.showFragment(getResources().getString(R.string.required_field).replace("*", campo.getLabel()),"alert",this,null);
                        return false;

                    }

                }
                //IMMAGINE
                else if(campo.getEnumTipologia() == Tipologie.IMMAGINE) {

                    if(campo.getTipoView().equals(ViewImmagine.IMAGEVIEW.name())) {

                        ImageView preview = findViewById(campo.hashCode());
                        // The preview's tag is the only record of the chosen image: camera
                        // results, signatures and stored values put the path there, and
                        // cancellaImmagine clears it.
                        String path = (String) preview.getTag();

                        if(path == null || path.isEmpty()) {

                            if(campo.isObbligatorio() && (path == null || path.isEmpty())) {

                                DialogController.showFragment(getResources().getString(R.string.required_field).replace("*", campo.getLabel()),"alert",this,null);
                                return false;

                            }

                        } else {

                            EMPTY = false;
                            temp.setValore(path);

                        }

                    } else if(campo.getTipoView().equals(ViewImmagine.SIGNATURE.name())) {

                        ImageView preview = findViewById(campo.hashCode());
                        String path = (String) preview.getTag();

                        if(path == null || path.isEmpty()) {

                            if(campo.isObbligatorio() && (path == null || path.isEmpty())) {

                                DialogController.showFragment(getResources().getString(R.string.required_field).replace("*", campo.getLabel()),"alert",this,null);
                                return false;

                            }

                        } else {

                            EMPTY = false;
                            temp.setValore(path);

                        }

                    }

                }

                // A field left empty has a null value and gets no row at all for a new contact.
                if(temp.getValore() != null) {

                    if(campo.getEnumTipologia() != Tipologie.SCELTA_MULTIPLA) {

                        // The second argument is always true here because the call is inside the
                        // save check.
                        if(save) database.addCampiContatti(temp,save);

                    }

                }

            } else {

                //UPDATE CONTATTO
                boolean result = true;

                // Stored rows are keyed by field server id, and the query runs again for every
                // field. A field with several rows, such as a multiple choice, keeps only the last
                // one returned.
                Map<Integer,CampiContatto> map = new TreeMap<>();
                ArrayList<CampiContatto> contatti = database.getCampiContattiByIdContatto(contactId);

                for(CampiContatto tempCCont : contatti) {

                    map.put(tempCCont.getIdCampiServer(),tempCCont);

                }

                // An existing row for this field is changed in place and written only on the save
                // pass. Otherwise a new row is built below and inserted only on the save pass.
                if(map.keySet().contains(campo.getIdServer())) {

                    CampiContatto temp = map.get(campo.getIdServer());

                    if (campo.getEnumTipologia() == Tipologie.TESTO) {

                        if(campo.getTipoView().equals(ViewTesto.TEXTAREA.name()) || campo.getTipoView().equals(ViewTesto.EDITTEXT.name()) || campo.getTipoView().equals(ViewTesto.NUMERICO.name()) || campo.getTipoView().equals(ViewTesto.MAIL.name()) || campo.getTipoView().equals(ViewTesto.PHONE.name())) {

                            EditText text = findViewById(campo.hashCode());

                            String content = text.getText().toString();

                            if(!content.trim().isEmpty()) {

                                EMPTY = false;
                                temp.setValore(content);

                            } else if(content.trim().isEmpty() && campo.isObbligatorio()){

                                DialogController.showFragment(getResources().getString(R.string.required_field).replace("*", campo.getLabel()),null,this,null);
                                return false;

                            } else {

                                // Clearing an optional text field stores "" so the update
                                // overwrites the old text instead of keeping it.
                                temp.setValore("");

                            }

                        }

                    }
                    //SCELTA SINGOLA
                    else if(campo.getEnumTipologia() == Tipologie.SCELTA_SINGOLA || campo.getEnumTipologia() == Tipologie.SCELTA_MULTIPLA) {

                        // temp here is the stored row, so checkFieldValue overwrites its option
                        // ids and value with the current choice.
                        result = checkFieldValue(campo,temp,section,save);

                        if(campo.isObbligatorio() && !result) {

                            DialogController.showFragment(getResources().getString(R.string.required_field).replace("*", campo.getLabel()),null,this,null);
                            return false;

                        }

                    }
                    //IMMAGINE
                    else if(campo.getEnumTipologia() == Tipologie.IMMAGINE) {

                        if(campo.getTipoView().equals(ViewImmagine.IMAGEVIEW.name())) {

                            ImageView preview = findViewById(campo.hashCode());
                            String path = (String) preview.getTag();

                            if(path == null || path.trim().isEmpty()) {

                                if(campo.isObbligatorio() && (path == null || path.trim().isEmpty())) {

                                    DialogController.showFragment(getResources().getString(R.string.required_field).replace("*", campo.getLabel()),null,this,null);
                                    return false;

                                }

                            } else {

                                EMPTY = false;
                                temp.setValore(path);

                            }

                        } else if(campo.getTipoView().equals(ViewImmagine.SIGNATURE.name())) {

                            ImageView preview = findViewById(campo.hashCode());
                            String path = (String) preview.getTag();

                            if(path == null || path.trim().isEmpty()) {

                                if(campo.isObbligatorio() && (path == null || path.trim().isEmpty())) {

                                    DialogController.showFragment(getResources().getString(R.string.required_field).replace("*", campo.getLabel()),null,this,null);
                                    return false;

                                }

                            } else {

                                EMPTY = false;
                                temp.setValore(path);

                            }

                        }

                    }

                    // Single-value fields are updated in place only on the save pass;
                    // multiple-choice rows are added and deleted inside checkFieldValue.
                    if(save && temp.getValore() != null) {

                        if(campo.getEnumTipologia() != Tipologie.SCELTA_MULTIPLA) {

                            database.updateCampiContatti(temp);

                        }

                    }

                } else {

                    // A field with no stored row, for example one left blank when the contact was
                    // created, gets a new row that is inserted only if it now has a value.
                    CampiContatto temp = new CampiContatto();
                    temp.setIdContatti(contactId);
                    temp.setIdCampiServer(campo.getIdServer());

                    if(campo.getEnumTipologia() == Tipologie.TESTO) {

                        if(campo.getTipoView().equals(ViewTesto.TEXTAREA.name()) || campo.getTipoView().equals(ViewTesto.PHONE.name()) || campo.getTipoView().equals(ViewTesto.EDITTEXT.name()) || campo.getTipoView().equals(ViewTesto.NUMERICO.name()) || campo.getTipoView().equals(ViewTesto.MAIL.name())) {

                            EditText text = findViewById(campo.hashCode());

                            String content = text.getText().toString();

                            if(!content.trim().isEmpty()) {

                                EMPTY = false;
                                temp.setValore(content);

                            } else if(content.trim().isEmpty() && campo.isObbligatorio()){

                                DialogController.showFragment(getResources().getString(R.string.required_field).replace("*", campo.getLabel()),null,this,null);
                                return false;

                            }

                        }

                    }
                    //SCELTA SINGOLA
                    else if(campo.getEnumTipologia() == Tipologie.SCELTA_SINGOLA || campo.getEnumTipologia() == Tipologie.SCELTA_MULTIPLA) {

                        result = checkFieldValue(campo,temp,section,save);

                        if(campo.isObbligatorio() && !result) {

                            DialogController.showFragment(getResources().getString(R.string.required_field).replace("*", campo.getLabel()),null,this,null);
                            return false;

                        }

                    }
                    //IMMAGINE
                    else if(campo.getEnumTipologia() == Tipologie.IMMAGINE) {

                        if(campo.getTipoView().equals(ViewImmagine.IMAGEVIEW.name())) {

                            ImageView preview = findViewById(campo.hashCode());
                            String path = (String) preview.getTag();

                            if(path == null || path.isEmpty()) {

                                if(campo.isObbligatorio() && (path == null || path.trim().isEmpty())) {

                                    DialogController.showFragment(getResources().getString(R.string.required_field).replace("*", campo.getLabel()),null,this,null);
                                    return false;

                                }

                            } else {

                                EMPTY = false;
                                temp.setValore(path);

                            }

                        } else if(campo.getTipoView().equals(ViewImmagine.SIGNATURE.name())) {

                            ImageView preview = findViewById(campo.hashCode());
                            String path = (String) preview.getTag();

                            if(path == null || path.isEmpty()) {

                                if(campo.isObbligatorio() && (path == null || path.trim().isEmpty())) {

                                    DialogController.showFragment(getResources().getString(R.string.required_field).replace("*", campo.getLabel()),null,this,null);
                                    return false;

                                }

                            } else {

                                EMPTY = false;
                                temp.setValore(path);

                            }

                        }

                    }

                    if(temp.getValore() != null) {

                        if(campo.getEnumTipologia() != Tipologie.SCELTA_MULTIPLA) {

                            if(save) database.addCampiContatti(temp,save);

                        }

                    }

                }

            }

        }

        // Reaching here means no field in the section failed; values may or may not have been
        // found, which EMPTY records separately.
        return true;

    }

    /**
     * Reads the choice made in a radio or checkbox field into cc. It returns false when a radio
     * field has no option chosen, when a required radio field has no options, or when a checkbox
     * field ends with no option selected. Every other case, including view types it does not
     * handle, returns true.
     */
    private boolean checkFieldValue(Campi campo, CampiContatto cc, SezioniForm sezione, boolean save) {

        if(campo.getTipoView().equals(ViewSingole.RADIOBUTTON.name())) {

            // getCheckedRadioButtonId returns -1 when nothing is checked, and findViewById(-1)
            // then yields null, so selection is null for an unanswered group.
            RadioGroup rg1 = findViewById(campo.hashCode());
            int checked = rg1.getCheckedRadioButtonId();

            RadioButton selection = findViewById(checked);

            if(fieldsInSection.get(sezione).get(campo).size() > 0) {

                for(CampiValori campiValori : fieldsInSection.get(sezione).get(campo)) {

                    // The option is matched by its hashCode against the button id set in
                    // createForm; its local id, server id and shown text (with the two leading
                    // spaces) are copied into cc.
                    if(selection != null && (campiValori.hashCode() == selection.getId())) {

                        cc.setIdCampiValori(campiValori.getId());
                        cc.setIdCampiValoriServer(campiValori.getIdServer());
                        cc.setValore(selection.getText().toString());
                        break;

                    }

                }

                return selection != null;

            } else {

                // An optional field with no options falls through and returns true; a required one
                // with no options fails.
                if(campo.isObbligatorio() && fieldsInSection.get(sezione).get(campo).isEmpty()) return false;

            }

        } else if(campo.getTipoView().equals(ViewMultiple.CHECKBOX.name())) {

            LinearLayout checkboxContainer = findViewById(campo.hashCode());
            CheckBox checkBox;
            // stays true while no option is selected
            boolean flag = true;

            // New contact: each checked box whose id matches an option fills the same cc object
            // and, on the save pass, inserts it at once, so three checked boxes give three
            // inserts.
            if(!update) {

                for(int i = 0; i < checkboxContainer.getChildCount(); i++) {

                    LinearLayout linearLayout = (LinearLayout) checkboxContainer.getChildAt(i);

                    for (int j = 0; j < linearLayout.getChildCount(); j++) {

                        checkBox = (CheckBox) linearLayout.getChildAt(j);

                        if (checkBox != null && checkBox.isChecked()) {

                            for (CampiValori valToCheck : fieldsInSection.get(sezione).get(campo)) {

                                if (checkBox.getId() == valToCheck.hashCode()) {

                                    cc.setIdCampiValori(valToCheck.getId());
                                    cc.setIdCampiValoriServer(valToCheck.getIdServer());
                                    cc.setValore(checkBox.getText().toString());

                                    if (save) database.addCampiContatti(cc,save);
                                    if (flag) flag = false;
                                    EMPTY = false;

                                }

                            }

                        }

                    }

                }

            } else {

                // Update: the labels stored before the edit are compared with the current boxes to
                // add newly checked options, delete unchecked ones and count unchanged ones as
                // filled.
                List checkedValues = database.getCampiContattiValoreByIdCampoServerIdContatto(campo.getIdServer(), contactId);

                boolean isChecked;

                for(int i = 0; i < checkboxContainer.getChildCount(); i++) {

                    LinearLayout linearLayout = (LinearLayout) checkboxContainer.getChildAt(i);

                    for (int j = 0; j < linearLayout.getChildCount(); j++) {

                        isChecked = false;
                        checkBox = (CheckBox) linearLayout.getChildAt(j);

                        //caso in cui il check non era check e viene checked
                        if (checkBox != null && checkBox.isChecked() && !checkedValues.contains(checkBox.getText().toString())) {

                            isChecked = true;

                            for (CampiValori valToCheck : fieldsInSection.get(sezione).get(campo)) {

                                if (checkBox.getId() == valToCheck.hashCode()) {

                                    cc.setIdCampiValori(valToCheck.getId());
                                    cc.setIdCampiValoriServer(valToCheck.getIdServer());
                                    cc.setValore(checkBox.getText().toString());
                                    // The server id is cleared because cc may be a stored row that
                                    // carries its own id, and the inserted row is a new selection.
                                    cc.setIdServer(0);

                                    if (isChecked) {

                                        if (save) database.addCampiContatti(cc, save);
                                        if (flag) flag = false;
                                        EMPTY = false;

                                    }

                                }

                            }

                        }
                        //caso in cui l'opzione era selezionata prima ed ora non lo è
                        else if(checkBox != null && !checkBox.isChecked() && checkedValues.contains(checkBox.getText().toString())) {

                            // An option that was stored but is now unchecked is deleted by its
                            // label within this field, and only on the save pass.
                            if (save) database.deleteCampiContattiByValueAndContactId(checkBox.getText().toString(), contactId, campo.getIdServer());

                        }
                        //caso in cui era selezionato e rimane invariato
                        else if(checkBox != null && checkBox.isChecked() && checkedValues.contains(checkBox.getText().toString()) && flag) {

                            // An option still checked from before counts as a value, so the field
                            // passes and EMPTY clears even when nothing new is written.
                            EMPTY = false;
                            flag = false;

                        }

                    }

                }

            }

            // flag is still true only when no box ended up checked; the caller treats that as a
            // failure only for required fields.
            if(flag) return false;

        }
        return true;
    }

    /**
     * Produces "JPEG_" plus the local date and time as yyyyMMdd_HHmmss; createTempFile adds random
     * digits and ".jpg", so two calls in the same second still give different files.
     */
    private String createImageFileName() {

        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss",Locale.getDefault()).format(new Date());
        return "JPEG_" + timeStamp;

    }

    /**
     * Creates the file in the jetcontacts folder under the app's external Pictures directory and
     * returns null when the folder cannot be made. It also records the file in currentPhotoPath as
     * a "file:" URI whose getPath() gives back the absolute path.
     */
    private File createImageFile(String imageFileName) throws IOException {

        File storageDir = new File(getExternalFilesDir(Environment.DIRECTORY_PICTURES),APP_TAG);

        if(!storageDir.exists()) {

            if(!storageDir.mkdirs()) {

                return null;

            }

        }

        File image = File.createTempFile(
                imageFileName,
                ".jpg",
                storageDir
        );

        currentPhotoPath = "file:" + image.getAbsolutePath();

        return image;

    }

    /**
     * Without the camera permission, the field's request code is parked in tempRequestCode and
     * permission is requested, and the camera opens later from onRequestPermissionsResult; with
     * it, the camera opens at once.
     */
    private void cameraIntent(int requestCode) {

        if(ContextCompat.checkSelfPermission(this,Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {

            tempRequestCode = requestCode;

            if(ActivityCompat.shouldShowRequestPermissionRationale(this,Manifest.permission.CAMERA)) {

                ActivityCompat.requestPermissions(this,new String[]{Manifest.permission.CAMERA},CAMERA_PERMISSION_REQUEST);

            } else {

                ActivityCompat.requestPermissions(this,new String[]{Manifest.permission.CAMERA},CAMERA_PERMISSION_REQUEST);

            }

        } else {

            launchCamera(requestCode);

        }

    }

    /**
     * Same pattern as cameraIntent, but for write-storage permission, and on success it shows the
     * Firma dialog built with this request code. aggFirma is the public entry that takes a drawn
     * bitmap with that code.
     */
    private void showFirma(int requestCode) {

        if(ContextCompat.checkSelfPermission(this,Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            tempRequestCode = requestCode;

            if(ActivityCompat.shouldShowRequestPermissionRationale(this,Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                ActivityCompat.requestPermissions(this,new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},STORAGE_PERMISSION_REQUEST);

            } else {

                ActivityCompat.requestPermissions(this,new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},STORAGE_PERMISSION_REQUEST);

            }

        } else {

            DialogFragment d = Firma.newInstance(this,requestCode);
            d.show(getSupportFragmentManager(),"tag");

        }

    }

    /**
     * Every OK result is treated as a camera capture; a cancelled capture leaves currentPhotoPath
     * set until the next createImageFile replaces it.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        if(resultCode == RESULT_OK) {

            onCaptureImageResult(requestCode);

        }

    }

    private void onCaptureImageResult(int requestCode) {

        // The path is read once and cleared, so a later result cannot reuse the file from this
        // capture.
        Uri imageUri = Uri.parse(currentPhotoPath);
        currentPhotoPath = null;

        if(fromRequestToId != null && fromRequestToId.size() > 0 && fromRequestToId.get(requestCode + 1) >= 0 && imageUri != null) {

            // The preview is found through the even code and the camera button through code + 1,
            // as stored by createForm.
            ImageView resultImageView = findViewById(fromRequestToId.get(requestCode));

            if(resultImageView != null) {

                // The tag gets the plain file path taken from the "file:" URI; this is what
                // checkField saves and what setPic opens.
                resultImageView.setTag(imageUri.getPath() == null ? "" : imageUri.getPath());

                setPic(resultImageView,(String) resultImageView.getTag());

                resultImageView.setAdjustViewBounds(true);
                resultImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);

                // After a capture the preview switches to wrap-content height so the scaled image
                // sets its own height.
                RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                resultImageView.setLayoutParams(rlp);

                ImageView uploadIv = findViewById(fromRequestToId.get(requestCode + 1));
                uploadIv.setImageDrawable(ContextCompat.getDrawable(this,R.drawable.edit));

            }

        }

    }

    /**
     * Handles an image picked through a content URI: it decodes the stream into a bitmap, shows
     * it, and stores the URI string, not a file path, in the tag. A missing file shows a toast.
     */
    private void onSelectImageResult(int requestCode, Intent data) {

        try {

            Uri selectedImage = data.getData();

            if(selectedImage == null) return;

            InputStream imageStream = getContentResolver().openInputStream(selectedImage);
            Bitmap selectedBitmap = BitmapFactory.decodeStream(imageStream);
            ImageView resultImageView = findViewById(fromRequestToId.get(requestCode));

            if(resultImageView != null) {

                resultImageView.setTag(selectedImage.toString() == null ? "" : selectedImage.toString());
                resultImageView.setImageBitmap(selectedBitmap);

                ImageView uploadIv = findViewById(fromRequestToId.get(requestCode + 1));
                uploadIv.setImageDrawable(ContextCompat.getDrawable(this,R.drawable.edit));

            }

        } catch (FileNotFoundException e) {

            e.printStackTrace();
            Toast.makeText(this, "Something went wrong", Toast.LENGTH_LONG).show();

        }

    }

    /**
     * Before layout, getWidth and getHeight are 0, so the layout params are used instead, which
     * may be MATCH_PARENT (-1) or WRAP_CONTENT (-2).
     */
    private void setPic(ImageView imageView, String uri) {

        int targetW = imageView.getWidth() <= 0 ? imageView.getLayoutParams().width : imageView.getWidth();
        int targetH = imageView.getHeight() <= 0 ? imageView.getLayoutParams().height : imageView.getHeight();

        setPic(imageView,targetW,targetH,uri);

    }

    /**
     * The bitmap is copied into the device media store by getImageUri and then loaded back by
     * Picasso from the returned URI.
     */
    private void setPicBitmap(ImageView imageView, Bitmap bitmap) {

        Picasso
                .get()
                .load(getImageUri(this,bitmap))
                .into(imageView);

    }

    /**
     * insertImage adds a new entry titled "Title" to the shared media store on each call and
     * returns its content URI as a string; the JPEG bytes written to the stream above are not used
     * afterwards.
     */
    public Uri getImageUri(Context inContext, Bitmap inImage) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        inImage.compress(Bitmap.CompressFormat.JPEG, 100, bytes);
        String path = MediaStore.Images.Media.insertImage(inContext.getContentResolver(), inImage, "Title", null);
        return Uri.parse(path);
    }

    /**
     * Loads the image with Picasso from a plain file path, not a "file:" URI; the target size
     * arguments are not used in the load.
     */
    private void setPic(ImageView imageView, int targetWidth, int targetHeight, String uri) {

        File file = new File(uri);

        Picasso
                .get()
                .load(file)
                .into(imageView);

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {

        // Only the first permission in the result is checked. A denial does nothing, and
        // tempRequestCode stays set until the next request replaces it.
        if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED && requestCode == CAMERA_PERMISSION_REQUEST) {

            // Falls back to the permission request code when no field code was parked, which opens
            // the camera under code 1.
            int photoRequestCode = tempRequestCode != null ? tempRequestCode : requestCode;
            tempRequestCode = null;

            Log.i("photo","PASSED REQUEST 3: " + requestCode);

            launchCamera(photoRequestCode);

        } else if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED && requestCode == STORAGE_PERMISSION_REQUEST) {

            // The parked code tells the signature dialog which preview to fill.
            DialogFragment d = Firma.newInstance(this,tempRequestCode);
            tempRequestCode = null;
            d.show(getSupportFragmentManager(),"tag");

        }

    }

    /**
     * Each launch makes a new file and passes its FileProvider URI as EXTRA_OUTPUT, so the camera
     * app writes the full-size photo there. When the file cannot be created, the intent is sent
     * without an output target.
     */
    private void launchCamera(int requestCode) {

        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        photoFileName = createImageFileName();

        try {

            File photoFile = createImageFile(photoFileName);

            if(photoFile != null) {

                Uri photoURI = FileProvider.getUriForFile(this,"com.valvoza.jetcontacts.fileprovider",photoFile);
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT,photoURI);

            }

        } catch (IOException exception) {

            exception.printStackTrace();

        }

        // Asks for portrait capture through an extra that some camera apps read; apps that ignore
        // it are not affected.
        takePictureIntent.putExtra("android.intent.extra.screenOrientation",ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // The capture starts only when some activity can handle ACTION_IMAGE_CAPTURE; otherwise
        // the tap does nothing.
        if(takePictureIntent.resolveActivity(getPackageManager()) != null) {

            startActivityForResult(takePictureIntent,requestCode);

        }

    }

    @Override
    public void onClick(View v) {

        // The right button confirms leaving, the save button and the left check button both save
        // or update and then scroll to the top, and any other view sent here is a toolbar section
        // button.
        switch (v.getId()) {

            case R.id.rightNavBarButton:

                onBackPressed();

                break;

            case R.id.save_contact:

                if(!update) {

                    saveContact(false);

                } else {

                    updateContact(false);

                }

                JetContactsScrollView scrollView = findViewById(R.id.form);

                scrollView.fullScroll(JetContactsScrollView.FOCUS_UP);
                scrollView.smoothScrollTo(0,0);

                break;

            case R.id.leftNavBarButton:

                if(!update) {

                    saveContact(false);

                } else {

                    updateContact(false);

                }

                JetContactsScrollView scroll = findViewById(R.id.form);

                scroll.fullScroll(JetContactsScrollView.FOCUS_UP);

                scroll.smoothScrollTo(0,0);

                break;

            default:

                // Set before the scroll below so the onScrollChanged it triggers skips its own
                // recoloring once.
                toolbarClicked = true;

                JetContactsScrollView scrollLinear = findViewById(R.id.form);
                HorizontalScrollView scrollHorizontal = findViewById(R.id.scroll_toolbar);
                LinearLayout toolbarBody = (LinearLayout) scrollHorizontal.getChildAt(0);

                for(int i = 0; i < toolbarBody.getChildCount(); i++) {

                    LinearLayout toolbarElement = (LinearLayout) toolbarBody.getChildAt(i);
                    AppCompatTextView toolbarElementText = (AppCompatTextView) toolbarElement.getChildAt(0);
                    LinearLayout toolbarElementRow = (LinearLayout) toolbarElement.getChildAt(1);

                    // Toolbar buttons are matched by their section-name tag: the tapped one gets
                    // the selected color and underline, and all others are cleared.
                    if(toolbarElement.getTag().equals(v.getTag())) {

                        toolbarElementText.setTextColor(ContextCompat.getColor(this,R.color.form_section_label));
                        toolbarElementRow.setVisibility(View.VISIBLE);

                    } else if(!toolbarElement.getTag().equals(v.getTag())) {

                        toolbarElementText.setTextColor(ContextCompat.getColor(this,R.color.unselected_form_section_label));
                        toolbarElementRow.setVisibility(View.GONE);

                    }

                }

                View section = scrollLinear.findViewWithTag(v.getTag());

                // The container's Y is relative to its parent, so this scrolls the form to the
                // section's top edge.
                scrollLinear.scrollTo(0,(int) section.getY());

                break;

        }

    }

    private boolean isConnected() {

        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

        // without a connectivity service the device is assumed online
        if(connectivityManager == null) return true;

        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();

        return networkInfo != null && networkInfo.isConnected();

    }

    private boolean checkMail(String email) {

        return android.util.Patterns.EMAIL_ADDRESS.matcher(email).matches();

    }

    /**
     * Back never leaves directly: it shows a full-screen confirm dialog after removing any
     * fragment already in R.id.choice_popup. onSuperBackPressed is the public path to the default
     * back behavior.
     */
    @Override
    public void onBackPressed() {

        ChoiceDialogFragment confirmBackDialog = new ChoiceDialogFragment();
        confirmBackDialog.setWidth(Utils.getScreenWidth(this));
        confirmBackDialog.setHeight(Utils.getScreenHeight(this));
        confirmBackDialog.setMessage(getString(R.string.confirm_back));
        confirmBackDialog.setAction(CONFIRM_BACK);

        FragmentManager manager = getFragmentManager();
        Fragment frag = manager.findFragmentById(R.id.choice_popup);

        if (frag != null) {

            manager.beginTransaction().remove(frag).commit();

        }

        confirmBackDialog.show(manager,"choice_popup");

    }

    public void onSuperBackPressed() {

        super.onBackPressed();

    }

    /**
     * When not suppressed by a toolbar tap, hides the section toolbar while the scroll position is
     * within the first child of the scroll content, and past it shows the toolbar and highlights
     * the button whose section range contains the position. The previous position oldY is used,
     * not y.
     */
    @Override
    public void onScrollChanged(JetContactsScrollView scrollView, int x, int y, int oldX, int oldY) {

        LinearLayout toolbarContainer = findViewById(R.id.toolbar_container);
        HorizontalScrollView scrollToolbar = findViewById(R.id.scroll_toolbar);
        LinearLayout toolbarBody = (LinearLayout) scrollToolbar.getChildAt(0);
        JetContactsScrollView scrollLinear = findViewById(R.id.form);
        // Child 0 of the scroll content is treated as the header; children 1 to n are matched by
        // index to toolbar buttons 0 to n - 1.
        LinearLayout header = (LinearLayout) ((LinearLayout) scrollLinear.getChildAt(0)).getChildAt(0);

        if(!toolbarClicked) {

            // The toolbar is hidden while the previous position is at or above the header's bottom
            // edge.
            if(oldY <= (header.getY() + header.getHeight()) && toolbarContainer.getVisibility() != View.GONE) {

                toolbarContainer.setVisibility(View.GONE);

            } else if(oldY > (header.getY() + header.getHeight())) {

                toolbarContainer.setVisibility(View.VISIBLE);

                int[] containerX = new int[((LinearLayout) scrollLinear.getChildAt(0)).getChildCount() - 1];
                int[] containerHeight = new int[((LinearLayout) scrollLinear.getChildAt(0)).getChildCount() - 1];

                for(int i = 1; i < ((LinearLayout) scrollLinear.getChildAt(0)).getChildCount(); i++) {

                    containerX[(i - 1)] = (int) ((LinearLayout) scrollLinear.getChildAt(0)).getChildAt(i).getY();
                    containerHeight[(i - 1)] = ((LinearLayout) scrollLinear.getChildAt(0)).getChildAt(i).getHeight();

                }

                for(int i = 0; i < containerX.length; i++) {

                    LinearLayout selectedTemp = (LinearLayout) toolbarBody.getChildAt(i);

                    // A child with Y 800 and height 600 covers positions 800 to 1400, so oldY 1000
                    // highlights its toolbar button and scrolls the toolbar to it.
                    if(oldY >= containerX[i] && oldY <= (containerX[i] + containerHeight[i])) {

                        ((AppCompatTextView) selectedTemp.getChildAt(0)).setTextColor(ContextCompat.getColor(this, R.color.form_section_label));
                        selectedTemp.getChildAt(1).setVisibility(View.VISIBLE);
                        scrollToolbar.scrollTo((int) selectedTemp.getX(),(int) selectedTemp.getY());

                    } else {

                        ((AppCompatTextView) selectedTemp.getChildAt(0)).setTextColor(ContextCompat.getColor(this, R.color.unselected_form_section_label));
                        selectedTemp.getChildAt(1).setVisibility(View.GONE);

                    }

                }

            }

        } else {

            toolbarClicked = false;

        }

    }

    /**
     * Highlights the last section when the bottom is reached, since a short last section may never
     * contain the scroll position; it scrolls the toolbar past each earlier button while clearing
     * them.
     */
    @Override
    public void onBottomReached() {

        HorizontalScrollView scrollToolbar = findViewById(R.id.scroll_toolbar);
        LinearLayout toolbarBody = (LinearLayout) scrollToolbar.getChildAt(0);

        for(int i = 0; i < toolbarBody.getChildCount() - 1; i++) {

            LinearLayout selectedTemp = (LinearLayout) toolbarBody.getChildAt(i);

            ((AppCompatTextView) selectedTemp.getChildAt(0)).setTextColor(ContextCompat.getColor(this, R.color.unselected_form_section_label));
            selectedTemp.getChildAt(1).setVisibility(View.GONE);
            scrollToolbar.scrollTo((int) selectedTemp.getX(),(int) selectedTemp.getY());

        }

        LinearLayout selectedTemp = (LinearLayout) toolbarBody.getChildAt(toolbarBody.getChildCount() - 1);

        ((AppCompatTextView) selectedTemp.getChildAt(0)).setTextColor(ContextCompat.getColor(this, R.color.form_section_label));
        selectedTemp.getChildAt(1).setVisibility(View.VISIBLE);

    }

    /**
     * Decodes image bytes into a bitmap; undecodable bytes give null, and any exception, such as a
     * null array, is swallowed and also gives null.
     */
    public Bitmap blobToImg(byte[] blob) {

        Bitmap bmp = null;

        try {

            bmp = BitmapFactory.decodeByteArray(blob, 0, blob.length);

        } catch (Exception e) {

        }

        return bmp;

    }

    /**
     * Encodes the bitmap as PNG, for which the quality value is ignored; any exception, such as a
     * null bitmap, gives null.
     */
    public byte[] imgToBlob(Bitmap bmp) {

        byte[] blob = null;

        try {

            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            bmp.compress(Bitmap.CompressFormat.PNG,100,stream);
            blob = stream.toByteArray();

        } catch (Exception e) {

        }

        return blob;

    }

    /**
     * Stores a drawn signature for the field with this request code: it writes the bitmap as PNG
     * into a new file from createImageFile (named with a .jpg suffix), puts that path in the
     * preview's tag and shows the image through the media store copy. It then switches the button
     * to the edit icon, as onCaptureImageResult does.
     */
    public void aggFirma(Bitmap firma, Integer requestCode) {

        photoFileName = createImageFileName();

        try {

            File photoFile = createImageFile(photoFileName);
            FileOutputStream destination = new FileOutputStream(photoFile);

            firma.compress(Bitmap.CompressFormat.PNG,85,destination);

            destination.flush();
            destination.close();

        } catch (IOException e) {

            e.printStackTrace();

        }

        // createImageFile set currentPhotoPath just above; it is read once and cleared.
        Uri imageUri = Uri.parse(currentPhotoPath);
        currentPhotoPath = null;

        if(fromRequestToId != null && fromRequestToId.size() > 0 && fromRequestToId.get(requestCode + 1) >= 0 && imageUri != null) {

            ImageView resultImageView = findViewById(fromRequestToId.get(requestCode));

            if(resultImageView != null) {

                resultImageView.setTag(imageUri.getPath() == null ? "" : imageUri.getPath());

                setPicBitmap(resultImageView,firma);

                resultImageView.setAdjustViewBounds(true);
                resultImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);

                RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                resultImageView.setLayoutParams(rlp);

                ImageView uploadIv = findViewById(fromRequestToId.get(requestCode + 1));
                uploadIv.setImageDrawable(ContextCompat.getDrawable(this,R.drawable.edit));

            }

        }

    }

    /**
     * Clears the preview's tag so checkField sees the field as empty, and blanks the image; the
     * camera button keeps its current icon.
     */
    public void cancellaImmagine(Integer requestCode) {

        ImageView resultImageView = findViewById(fromRequestToId.get(requestCode));
        resultImageView.setTag("");
        resultImageView.setImageResource(android.R.color.transparent);

    }

}
