/*
 * Stores the app's data in a local SQLite database through one shared SQLiteOpenHelper: events,
 * their forms, form sections, fields and field choices, plus contacts and the values filled in for
 * each field, and one-row tables for login data and the subscription. Schema rows keep a local _id
 * and a server id_server, and child tables point at their parent's id_server through foreign keys,
 * which onConfigure turns on for every connection. Each insert, update or delete runs in its own
 * transaction; exceptions are logged, and a failed write is rolled back. Cascading deletes remove
 * children before parents, and bulk clears turn foreign keys off around each delete. Readers run a
 * raw query and map the rows to model objects through the parseObjectTo* helpers or inline loops.
 */
package com.valvoza.jetcontacts.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.text.TextUtils;
import android.util.Log;

import com.valvoza.jetcontacts.model.Campi;
import com.valvoza.jetcontacts.model.CampiContatto;
import com.valvoza.jetcontacts.model.CampiValori;
import com.valvoza.jetcontacts.model.Check;
import com.valvoza.jetcontacts.model.Contatti;
import com.valvoza.jetcontacts.model.Eventi;
import com.valvoza.jetcontacts.model.Form;
import com.valvoza.jetcontacts.model.SezioniForm;
import com.valvoza.jetcontacts.model.Subscription;
import com.valvoza.jetcontacts.model.Tipo;
import com.valvoza.jetcontacts.utils.AeSimpleSHA1;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Process-wide helper reached through getsInstance; the constructor is private, so every caller
 * shares one instance and one underlying SQLiteDatabase connection.
 */
public class JCDatabaseHelper extends SQLiteOpenHelper {

    /**
     * onUpgrade has no body, so a higher number here would run no schema change; table changes
     * take effect only when the database file is created from scratch by onCreate.
     */
    private static final int DATABASE_VERSION = 1;
    private static final String DATABASE_NAME = "jetContactsDB";

    /**
     * Created lazily by getsInstance and kept for the life of the process.
     */
    private static JCDatabaseHelper sInstance;

    /**
     * Top of the hierarchy: each form row names its event through id_eventi_server, which must
     * match an id_server here while foreign keys are on.
     */
    private static final String TABLE_EVENTI = "eventi";

    /**
     * Local key, declared AUTOINCREMENT, so a deleted row's value is never handed out again.
     */
    private static final String KEY_EVENTI_ID = "_id";
    /**
     * Declared UNIQUE, which lets form.id_eventi_server reference it and makes a second addEventi
     * with the same server id fail with a constraint error.
     */
    public static final String KEY_EVENTI_ID_SERVER = "id_server";
    private static final String KEY_EVENTI_LOGO_PATH = "logo";
    private static final String KEY_EVENTI_NOME = "nome";
    /**
     * Holds whatever text getDataInizioToString returns, or an empty string when that is null;
     * parseObjectToEvent reads it back with DATE_FORMAT.
     */
    private static final String KEY_EVENTI_DATA_INIZIO = "data_inizio";
    private static final String KEY_EVENTI_DATA_FINE = "data_fine";
    /**
     * getEventi sorts its result on this value in ascending order.
     */
    private static final String KEY_EVENTI_ORDINE = "ordine";


    /**
     * Forms belong to an event by server id; sections and contacts in turn point at a form's
     * id_server.
     */
    private static final String TABLE_FORM = "form";

    private static final String KEY_FORM_ID = "_id";
    private static final String KEY_FORM_ORDINE = "ordine";
    private static final String KEY_FORM_ID_SERVER = "id_server";
    /**
     * Foreign key to eventi.id_server, checked on insert or update whenever foreign keys are
     * enabled.
     */
    private static final String KEY_FORM_ID_EVENTI_SERVER_FK = "id_eventi_server"; //relazione


    /**
     * Sections of a form; getSezioniFormByIdFormServer returns them sorted on ordine.
     */
    private static final String TABLE_SEZIONI_FORM = "sezioni_form";

    private static final String KEY_SEZIONI_ID = "_id";
    private static final String KEY_SEZIONI_NOME = "nome";
    private static final String KEY_SEZIONI_ORDINE = "ordine";
    private static final String KEY_SEZIONI_ID_SERVER = "id_server";
    /**
     * Foreign key to form.id_server.
     */
    private static final String KEY_SEZIONI_ID_FORM_SERVER_FK = "id_form_server"; //relazione


    /**
     * Fields of a section, with display data and three 1/0 flags.
     */
    private static final String TABLE_CAMPI = "campi";

    private static final String KEY_CAMPI_ID = "_id";
    private static final String KEY_CAMPI_NOME = "nome";
    private static final String KEY_CAMPI_LABEL = "label";
    private static final String KEY_CAMPI_TIPOLOGIA = "tipologia";
    private static final String KEY_CAMPI_TIPO_VIEW = "tipo_view";
    /**
     * Stored as 1 or 0; getCampiTitoloIdServer selects rows where it equals 1.
     */
    private static final String KEY_CAMPI_CAMPO_TITOLO = "campo_titolo";
    private static final String KEY_CAMPI_CAMPO_DESCRIZIONE = "campo_descrizione";
    /**
     * Stored as 1 or 0 by addCampi and read back as getInt(...) != 0.
     */
    private static final String KEY_CAMPI_OBBLIGATORIO = "obbligatorio";
    private static final String KEY_CAMPI_ORDINE = "ordine";
    private static final String KEY_CAMPI_ID_SERVER = "id_server";
    /**
     * Foreign key to sezioni_form.id_server.
     */
    private static final String KEY_CAMPI_ID_SEZIONI_SERVER_FK = "id_sezioni_form_server"; //relazione


    /**
     * Selectable values of a field, tied to the field by its server id.
     */
    private static final String TABLE_CAMPI_VALORI = "campi_valori";

    private static final String KEY_CAMPI_VALORI_ID = "_id";
    private static final String KEY_CAMPI_VALORI_LABEL = "label";
    private static final String KEY_CAMPI_VALORI_ORDINE = "ordine";
    private static final String KEY_CAMPI_VALORI_ID_SERVER = "id_server";
    /**
     * Foreign key to campi.id_server; addCampiValori turns foreign keys off so a value can be
     * stored before its field row exists.
     */
    private static final String KEY_CAMPI_VALORI_ID_CAMPI_SERVER_FK = "id_campi_server"; //relazione


    /**
     * Contacts collected on a form; unlike the schema tables, id_server here carries no UNIQUE
     * constraint, so lookups by it take the first match with LIMIT 1.
     */
    private static final String TABLE_CONTATTI = "contatti";

    public static final String KEY_CONTATTI_ID = "_id";
    /**
     * Text written with formatTimeStamp (TIMESTAMP_FORMAT) or NULL; getContattiByFormId orders on
     * datetime() of this column.
     */
    private static final String KEY_CONTATTI_DATA_INSERIMENTO = "data_inserimento";
    private static final String KEY_CONTATTI_DATA_MODIFICA = "data_modifica";
    private static final String KEY_CONTATTI_DATA_RIMOZIONE = "data_rimozione";
    private static final String KEY_CONTATTI_ID_SERVER = "id_server";
    /**
     * Foreign key to form.id_server; deleteForm fails on a form that still has contacts while
     * foreign keys are on.
     */
    public static final String KEY_CONTATTI_ID_FORM_SERVER_FK = "id_form_server"; //relazione
    /**
     * 1 once setContattiInviati has marked the contact, 0 otherwise; getContattiNonInviatiByEvent
     * selects rows where it is 0.
     */
    private static final String KEY_CONTATTI_INVIATO = "inviato";


    /**
     * One row per value entered for a field of a contact; a field can have several rows for the
     * same contact, each with its own valore.
     */
    private static final String TABLE_CAMPI_CONTATTI = "campi_contatti";

    private static final String KEY_CAMPI_CONTATTI_ID = "_id";
    /**
     * Local contatti._id, NOT NULL and a foreign key, which is why deleteContatti removes these
     * rows before the contact.
     */
    private static final String KEY_CAMPI_CONTATTI_ID_CONTATTI_FK = "id_contatti"; //relazione
    /**
     * Local campi_valori._id, NULL when the model holds a negative id; readers that check isNull
     * turn NULL back into -1.
     */
    private static final String KEY_CAMPI_CONTATTI_ID_CAMPI_VALORI_FK = "id_campi_valori"; //relazione
    /**
     * Server id of the contact; it has no foreign key, so it is not checked against contatti.
     */
    private static final String KEY_CAMPI_CONTATTI_ID_CONTATTI_SERVER_FK = "id_contatti_server"; //relazione
    /**
     * Foreign key to campi_valori.id_server, NULL when the model holds a negative value.
     */
    private static final String KEY_CAMPI_CONTATTI_ID_CAMPI_VALORI_SERVER_FK = "id_campi_valori_server"; //relazione
    /**
     * Foreign key to campi.id_server; deleteCampoByIdServer deletes these rows before deleting the
     * field.
     */
    private static final String KEY_CAMPI_CONTATTI_ID_CAMPI_SERVER_FK = "id_campi_server"; //relazione
    /**
     * Free text of the entry; deleteCampiContattiByValueAndContactId matches on it.
     */
    private static final String KEY_CAMPI_CONTATTI_VALORE = "valore";
    private static final String KEY_CAMPI_CONTATTI_ORDINE = "ordine";
    /**
     * Server id of the entry; addCampiContatti(CampiContatto) looks for an existing row by this
     * value and updates that row instead of inserting.
     */
    private static final String KEY_CAMPI_CONTATTI_ID_SERVER = "id_server";


    /**
     * Single-row table for login data; getCheck always reads the row whose _id is 1.
     */
    private static final String TABLE_CHECK = "check_data";

    private static final String KEY_CHECK_ID = "_id";
    private static final String KEY_CHECK_USERNAME = "username";
    /**
     * After addCheck this holds the output of AeSimpleSHA1.SHA1, not the value passed in;
     * updateCheck writes the model's password unchanged.
     */
    private static final String KEY_CHECK_PASSWORD = "password";
    private static final String KEY_CHECK_VERSION = "version";
    /**
     * Text or NULL; resetAllData sets this and last_check to NULL while keeping username and
     * password.
     */
    private static final String KEY_CHECK_LAST_SYNC = "last_sync";
    private static final String KEY_CHECK_LAST_CHECK = "last_check";


    /**
     * Single-row table; addSubscription, updateSubscription, deleteSubscription and
     * getSubscription all use _id 1.
     */
    private static final String TABLE_SUBSCRIPTION = "subscription";

    private static final String KEY_SUBSCRIPTION_ID = "_id";
    /**
     * Integer column read back with getLong into setFrequenza_sync.
     */
    private static final String KEY_SUBSCRIPTION_CHECK_FREQUENCE = "frequenza_sync";
    private static final String KEY_SUBSCRIPTION_CLIENT_LOGO = "logo_cliente";
    private static final String KEY_SUBSCRIPTION_THEME_COLOR = "colore_tema";
    /**
     * Text as given by getScadenza; no date parsing is done on it here.
     */
    private static final String KEY_SUBSCRIPTION_EXPIRATION = "scadenza";



        // eventi
    private static final String CREATE_TABLE_EVENTI = "CREATE TABLE "
                                                        + TABLE_EVENTI
                                                        + "("
                                                        + KEY_EVENTI_ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                                                        + KEY_EVENTI_NOME + " TEXT,"
                                                        + KEY_EVENTI_LOGO_PATH + " TEXT,"
                                                        + KEY_EVENTI_DATA_INIZIO + " DATE,"
                                                        + KEY_EVENTI_DATA_FINE + " DATE,"
                                                        + KEY_EVENTI_ORDINE + " INTEGER,"
                                                        + KEY_EVENTI_ID_SERVER + " INTEGER UNIQUE"
                                                        + ")";

        // form
    private static final String CREATE_TABLE_FORM = "CREATE TABLE "
                                                        + TABLE_FORM
                                                        + "("
                                                        + KEY_FORM_ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                                                        + KEY_FORM_ORDINE + " INTEGER,"
                                                        + KEY_FORM_ID_SERVER + " INTEGER UNIQUE,"
                                                        + KEY_FORM_ID_EVENTI_SERVER_FK + " INTEGER,"
                                                        + " FOREIGN KEY(" + KEY_FORM_ID_EVENTI_SERVER_FK
                                                        + ") REFERENCES " + TABLE_EVENTI + "(" + KEY_EVENTI_ID_SERVER + ")"
                                                        + ")";

        // sezioni form
    private static final String CREATE_TABLE_SEZIONI_FORM = "CREATE TABLE "
                                                        + TABLE_SEZIONI_FORM
                                                        + "("
                                                        + KEY_SEZIONI_ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                                                        + KEY_SEZIONI_ID_FORM_SERVER_FK + " INTEGER,"
                                                        + KEY_SEZIONI_NOME + " TEXT,"
                                                        + KEY_SEZIONI_ORDINE + " INTEGER,"
                                                        + KEY_SEZIONI_ID_SERVER + " INTEGER UNIQUE,"
                                                        + " FOREIGN KEY(" + KEY_SEZIONI_ID_FORM_SERVER_FK
                                                        + ") REFERENCES " + TABLE_FORM + "(" + KEY_FORM_ID_SERVER + ")"
                                                        + ")";

        // campi
    private static final String CREATE_TABLE_CAMPI = "CREATE TABLE "
                                                        + TABLE_CAMPI
                                                        + "("
                                                        + KEY_CAMPI_ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                                                        + KEY_CAMPI_ID_SEZIONI_SERVER_FK + " INTEGER,"
                                                        + KEY_CAMPI_NOME + " TEXT,"
                                                        + KEY_CAMPI_LABEL + " TEXT,"
                                                        + KEY_CAMPI_TIPOLOGIA + " TEXT,"
                                                        + KEY_CAMPI_TIPO_VIEW + " TEXT,"
                                                        + KEY_CAMPI_CAMPO_TITOLO + " INTEGER,"
                                                        + KEY_CAMPI_CAMPO_DESCRIZIONE + " INTEGER,"
                                                        + KEY_CAMPI_OBBLIGATORIO + " INTEGER,"
                                                        + KEY_CAMPI_ORDINE + " INTEGER,"
                                                        + KEY_CAMPI_ID_SERVER + " INTEGER UNIQUE,"
                                                        + " FOREIGN KEY(" + KEY_CAMPI_ID_SEZIONI_SERVER_FK
                                                        + ") REFERENCES " + TABLE_SEZIONI_FORM + "(" + KEY_SEZIONI_ID_SERVER + ")"
                                                        + ")";

        // campi valori
    private static final String CREATE_TABLE_CAMPI_VALORI = "CREATE TABLE "
                                                            + TABLE_CAMPI_VALORI
                                                            + "("
                                                            + KEY_CAMPI_VALORI_ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                                                            + KEY_CAMPI_VALORI_ID_CAMPI_SERVER_FK + " INTEGER,"
                                                            + KEY_CAMPI_VALORI_LABEL + " TEXT,"
                                                            + KEY_CAMPI_VALORI_ORDINE + " INTEGER,"
                                                            + KEY_CAMPI_VALORI_ID_SERVER + " INTEGER UNIQUE,"
                                                            + " FOREIGN KEY(" + KEY_CAMPI_VALORI_ID_CAMPI_SERVER_FK
                                                            + ") REFERENCES " + TABLE_CAMPI + "(" + KEY_CAMPI_ID_SERVER + ")"
                                                            + ")";


    // contatti
    private static final String CREATE_TABLE_CONTATTI = "CREATE TABLE "
                                                        + TABLE_CONTATTI
                                                        + "("
                                                        + KEY_CONTATTI_ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                                                        + KEY_CONTATTI_ID_FORM_SERVER_FK + " INTEGER,"
                                                        + KEY_CONTATTI_DATA_INSERIMENTO + " DATE,"
                                                        + KEY_CONTATTI_DATA_MODIFICA + " DATE,"
                                                        + KEY_CONTATTI_DATA_RIMOZIONE + " DATE,"
                                                        + KEY_CONTATTI_ID_SERVER + " INTEGER,"
                                                        + KEY_CONTATTI_INVIATO + " INTEGER,"
                                                        + " FOREIGN KEY(" + KEY_CONTATTI_ID_FORM_SERVER_FK
                                                        + ") REFERENCES " + TABLE_FORM + "(" + KEY_FORM_ID_SERVER + ")"
                                                        + ")";

    // campi contatti
    private static final String CREATE_TABLE_CAMPI_CONTATTI = "CREATE TABLE "
                                                                + TABLE_CAMPI_CONTATTI
                                                                + "("
                                                                + KEY_CAMPI_CONTATTI_ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                                                                + KEY_CAMPI_CONTATTI_ID_CONTATTI_FK + " INTEGER NOT NULL,"
                                                                + KEY_CAMPI_CONTATTI_ID_CAMPI_VALORI_FK + " INTEGER,"
                                                                + KEY_CAMPI_CONTATTI_VALORE + " TEXT,"
                                                                + KEY_CAMPI_CONTATTI_ORDINE + " INTEGER,"
                                                                + KEY_CAMPI_CONTATTI_ID_SERVER + " INTEGER,"
                                                                + KEY_CAMPI_CONTATTI_ID_CAMPI_SERVER_FK + " INTEGER,"
                                                                + KEY_CAMPI_CONTATTI_ID_CONTATTI_SERVER_FK + " INTEGER,"
                                                                + KEY_CAMPI_CONTATTI_ID_CAMPI_VALORI_SERVER_FK + " INTEGER,"
                                                                + " FOREIGN KEY(" + KEY_CAMPI_CONTATTI_ID_CAMPI_VALORI_FK
                                                                + ") REFERENCES " + TABLE_CAMPI_VALORI + "(" + KEY_CAMPI_VALORI_ID + "),"
                                                                + " FOREIGN KEY(" + KEY_CAMPI_CONTATTI_ID_CAMPI_SERVER_FK
                                                                + ") REFERENCES " + TABLE_CAMPI + "(" + KEY_CAMPI_ID_SERVER + "),"
                                                                + " FOREIGN KEY(" + KEY_CAMPI_CONTATTI_ID_CONTATTI_FK
                                                                + ") REFERENCES " + TABLE_CONTATTI + "(" + KEY_CONTATTI_ID + "),"
                                                                + " FOREIGN KEY(" + KEY_CAMPI_CONTATTI_ID_CAMPI_VALORI_SERVER_FK
                                                                + ") REFERENCES " + TABLE_CAMPI_VALORI + "(" + KEY_CAMPI_VALORI_ID_SERVER + ")"
                                                                + ")";

    // check
    private static final String CREATE_TABLE_CHECK = "CREATE TABLE "
                                                        + TABLE_CHECK
                                                        + "("
                                                        + KEY_CHECK_ID + " INTEGER PRIMARY KEY,"
                                                        + KEY_CHECK_USERNAME + " TEXT,"
                                                        + KEY_CHECK_PASSWORD + " TEXT,"
                                                        + KEY_CHECK_VERSION + " TEXT,"
                                                        + KEY_CHECK_LAST_SYNC + " DATE,"
                                                        + KEY_CHECK_LAST_CHECK + " DATE"
                                                        + ")";


    // subscription
    private static final String CREATE_TABLE_SUBSCRIPTION = "CREATE TABLE "
                                                            + TABLE_SUBSCRIPTION
                                                            + "("
                                                            + KEY_SUBSCRIPTION_ID + " INTEGER PRIMARY KEY,"
                                                            + KEY_SUBSCRIPTION_CHECK_FREQUENCE + " INTEGER,"
                                                            + KEY_SUBSCRIPTION_CLIENT_LOGO + " TEXT,"
                                                            + KEY_SUBSCRIPTION_THEME_COLOR + " TEXT,"
                                                            + KEY_SUBSCRIPTION_EXPIRATION + " DATE"
                                                            + ")";

    /**
     * Formats and parses every contatti date column; TIMESTAMP_FORMAT is a compile-time constant,
     * so using it before its declaration still gives the full pattern.
     */
    private final DateFormat formatTimeStamp = new SimpleDateFormat(TIMESTAMP_FORMAT);
    private final DateFormat format = new SimpleDateFormat(DATE_FORMAT);

    /**
     * Day/month/year pattern that parseObjectToEvent applies to the event date columns.
     */
    public static final String DATE_FORMAT = "dd/MM/yyyy";
    /**
     * Year-first pattern with seconds, which is the text form SQLite's datetime() accepts, so the
     * ORDER BY in getContattiByFormId sorts these values chronologically.
     */
    public static final String TIMESTAMP_FORMAT = "yyyy-MM-dd HH:mm:ss";
    public static final String DATE_HOUR_FORMAT = "yyyy-MM-dd HH:mm";



    /**
     * Passes the fixed file name and version; the null factory leaves cursor creation to SQLite's
     * default.
     */
    private JCDatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);

    }

    /**
     * Synchronized so two threads cannot both see null and build two helpers; the application
     * context is stored so the helper does not hold an Activity, and the context passed on later
     * calls is ignored.
     */
    public static synchronized JCDatabaseHelper getsInstance(Context context) {
        if (sInstance == null)
            sInstance = new JCDatabaseHelper(context.getApplicationContext());
        return sInstance;
    }

    /**
     * Runs on every connection open, before onCreate or onUpgrade, so foreign keys are enforced by
     * default; methods that need them off switch them off and back on around their own
     * transaction.
     */
    @Override
    public void onConfigure(SQLiteDatabase db) {
        super.onConfigure(db);
        // SQLite leaves foreign key checks off unless a connection enables them, so without this
        // call none of the REFERENCES clauses would be checked.
        db.setForeignKeyConstraintsEnabled(true);
    }

    /**
     * Called only when the database file does not exist yet; tables are created in hierarchy
     * order, parents before the tables that reference them.
     */
    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        sqLiteDatabase.execSQL(CREATE_TABLE_EVENTI);
        sqLiteDatabase.execSQL(CREATE_TABLE_FORM);
        sqLiteDatabase.execSQL(CREATE_TABLE_SEZIONI_FORM);
        sqLiteDatabase.execSQL(CREATE_TABLE_CAMPI);
        sqLiteDatabase.execSQL(CREATE_TABLE_CAMPI_VALORI);
        sqLiteDatabase.execSQL(CREATE_TABLE_CONTATTI);
        sqLiteDatabase.execSQL(CREATE_TABLE_CAMPI_CONTATTI);
        sqLiteDatabase.execSQL(CREATE_TABLE_CHECK);
        sqLiteDatabase.execSQL(CREATE_TABLE_SUBSCRIPTION);
    }


    /**
     * Empty: databases created by an older schema keep their tables unchanged.
     */
    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {

    }


    /**
     * Inserts the one subscription row with _id fixed at 1; once that row exists a second call
     * fails on the primary key, the error is logged and the insert is rolled back, so later
     * changes go through updateSubscription.
     */
    public void addSubscription(Subscription subscription) {
        SQLiteDatabase db = this.getWritableDatabase();

        // endTransaction in the finally block commits only if setTransactionSuccessful was
        // reached, so any exception after this point leaves the table as it was.
        db.beginTransaction();
        try {

            SQLiteStatement insertSubscription = db.compileStatement("INSERT INTO "
                                                                        + TABLE_SUBSCRIPTION
                                                                        + " ("

                                                                        + KEY_SUBSCRIPTION_ID + ", "
                                                                        + KEY_SUBSCRIPTION_CHECK_FREQUENCE + ", "
                                                                        + KEY_SUBSCRIPTION_CLIENT_LOGO + ", "
                                                                        + KEY_SUBSCRIPTION_THEME_COLOR + ", "
                                                                        + KEY_SUBSCRIPTION_EXPIRATION
                                                                        
                                                                        + ") VALUES(?,?,?,?,?)");


            // Clears any earlier bindings; each parameter below is then bound by position.
            insertSubscription.clearBindings();

            // 1 valore fisso (ce ne sarà solo uno)
            insertSubscription.bindLong( 1,
                                        1);

            // Parameter 2 is frequenza_sync.
            insertSubscription.bindLong( 2,
                                        (subscription.getFrequenza_sync()));

            // TextUtils.isEmpty is true for null and for "", so both store NULL instead of an
            // empty string; the theme colour below follows the same rule.
            if (TextUtils.isEmpty(subscription.getLogoPath()))
                insertSubscription.bindNull(3);
            else
                insertSubscription.bindString(  3,
                                                subscription.getLogoPath());

            if (TextUtils.isEmpty(subscription.getColore_tema()))
                insertSubscription.bindNull(4);
            else
                insertSubscription.bindString(  4,
                                                subscription.getColore_tema());

            // Expiration is bound as given, with no empty-to-NULL mapping.
            insertSubscription.bindString(  5,
                                            subscription.getScadenza());

            // The new rowid is not kept; callers read the row back with getSubscription.
            insertSubscription.executeInsert();

            db.setTransactionSuccessful();

        } catch (Exception e) {
            // Only the message is logged; the caller gets no sign of failure.
            Log.e("INSERT SUBSCRIPTION", e.getMessage());

        } finally {
            db.endTransaction();
        }



    }


    /**
     * Inserts a login row; the id is left to SQLite, and since check_data's key has no
     * AUTOINCREMENT an empty table gives the row rowid 1, the id getCheck reads.
     */
    public void addCheck(Check check)
    {
        SQLiteDatabase db = this.getWritableDatabase();

        db.beginTransaction();
        try
        {

            SQLiteStatement insertCheck = db.compileStatement("INSERT INTO "
                                                            + TABLE_CHECK
                                                            + " ("

                                                            + KEY_CHECK_ID + ", "
                                                            + KEY_CHECK_USERNAME + ", "
                                                            + KEY_CHECK_PASSWORD + ", "
                                                            + KEY_CHECK_VERSION + ", "
                                                            + KEY_CHECK_LAST_SYNC + ", "
                                                            + KEY_CHECK_LAST_CHECK

                                                            + ") VALUES(?,?,?,?,?,?)");


            insertCheck.clearBindings();

            // autogenerato
            insertCheck.bindNull(1);

            // Parameter 2 is the username, bound as given.
            insertCheck.bindString( 2,
                                    check.getUsername());

            // The stored password is the result of AeSimpleSHA1.SHA1 on the given password;
            // getCheck later returns that stored form, not the input.
            insertCheck.bindString( 3,
                                    AeSimpleSHA1.SHA1(check.getPassword()));

            // A null version is stored as "" rather than NULL, unlike the two date columns below.
            insertCheck.bindString( 4,
                                    check.getVersion() == null ? "" : check.getVersion());


            // A null last-sync string becomes NULL; last_check follows the same rule.
            if (check.getLastSync() == null)
                insertCheck.bindNull(5);
            else
                insertCheck.bindString(5, check.getLastSync());


            if (check.getLastCheck() == null)
                insertCheck.bindNull(6);
            else
                insertCheck.bindString(6, check.getLastCheck());

            insertCheck.executeInsert();

            // Reached only if every bind and the insert succeeded.
            db.setTransactionSuccessful();

        }
        catch (Exception e)
        {
            Log.e("INSERT CHECK", e.getMessage());

        }
        finally
        {
            db.endTransaction();
        }

    }


    /**
     * Inserts one event with a new local _id; a duplicate id_server breaks the UNIQUE constraint,
     * is logged and rolled back, so callers that may re-send an event use updateEventi.
     */
    public void addEventi(Eventi eventi)
    {
        SQLiteDatabase db = this.getWritableDatabase();

        db.beginTransaction();
        try
        {
            SQLiteStatement insertEvent = db.compileStatement("INSERT INTO "
                                                                + TABLE_EVENTI
                                                                + " ("

                                                                + KEY_EVENTI_ID + ", "
                                                                + KEY_EVENTI_NOME + ", "
                                                                + KEY_EVENTI_LOGO_PATH + ", "
                                                                + KEY_EVENTI_DATA_INIZIO + ", "
                                                                + KEY_EVENTI_DATA_FINE + ", "
                                                                + KEY_EVENTI_ORDINE + ", "
                                                                + KEY_EVENTI_ID_SERVER

                                                                + ") VALUES(?,?,?,?,?,?,?)");

            insertEvent.clearBindings();

            // autogenerato
            insertEvent.bindNull(1);

            // Bindings go by parameter index, so setting 6 and 7 before 3 to 5 does not change
            // which column gets which value.
            insertEvent.bindString( 2,
                                    eventi.getNome());

            insertEvent.bindLong(   6,
                                    (eventi.getOrdine()));

            insertEvent.bindLong(   7,
                                    (eventi.getIdServer()));

            // A null logo is stored as "" rather than NULL; the dates below do the same.
            insertEvent.bindString( 3,
                                    eventi.getLogoPath() == null ? "" : eventi.getLogoPath());

            // An event without a start date is stored as "", which parseObjectToEvent cannot
            // parse; the read then logs a ParseException and leaves both dates unset.
            insertEvent.bindString( 4,
                                    eventi.getDataInizioToString() == null ? "" : eventi.getDataInizioToString() );

            insertEvent.bindString( 5,
                                    eventi.getDataFineToString() == null ? "" : eventi.getDataFineToString() );

            insertEvent.executeInsert();

            db.setTransactionSuccessful();

        } catch (SQLiteConstraintException cre)
        {
            // Typical causes are a repeated id_server; the row is not written.
            Log.e("INSERT EVENT", cre.getMessage());

        } catch (Exception e)
        {
            Log.e("INSERT EVENT", e.getMessage());
        } finally
        {
            db.endTransaction();
        }


    }

    /**
     * Inserts one form linked to its event by server id; with foreign keys on, the insert fails
     * unless eventi already has a row with that id_server.
     */
    public void addForm(Form form)
    {
        SQLiteDatabase db = this.getWritableDatabase();

        db.beginTransaction();
        try
        {

            SQLiteStatement insertForm = db.compileStatement("INSERT INTO "
                                                                + TABLE_FORM
                                                                + " ("

                                                                + KEY_FORM_ID + ", "
                                                                + KEY_FORM_ORDINE + ", "
                                                                + KEY_FORM_ID_SERVER + ", "
                                                                + KEY_FORM_ID_EVENTI_SERVER_FK

                                                                + ") VALUES(?,?,?,?)");


            insertForm.clearBindings();

            insertForm.bindNull(1); // autogenero
            // Parameter 2 is ordine, parameter 3 the UNIQUE id_server.
            insertForm.bindLong(2,
                                form.getOrdine());
            insertForm.bindLong(3,
                                form.getIdServer());
            // Checked against eventi.id_server by the foreign key.
            insertForm.bindLong(4,
                                form.getIdEventiServer());



            insertForm.executeInsert();

            db.setTransactionSuccessful();

        } catch (SQLiteConstraintException cre)
        {
            // Logs the event server id rather than the exception text, the value to check when the
            // referenced event is missing or the form id_server is repeated.
            Log.e("INSERT FORM", " ID evento server: " + form.getIdEventiServer());

        } catch (Exception e)
        {
            Log.e("INSERT FORM", e.getMessage());
        } finally
        {
            db.endTransaction();
        }

    }

    /**
     * Inserts a section tied to its form by server id; only constraint errors are caught and
     * logged, other exceptions leave the method after endTransaction has rolled back.
     */
    public void addSezioniForm(SezioniForm sezioniForm)
    {
        SQLiteDatabase db = this.getWritableDatabase();

        db.beginTransaction();
        try
        {

            SQLiteStatement insertSezioneForm = db.compileStatement("INSERT INTO "
                                                                        + TABLE_SEZIONI_FORM
                                                                        + " ("

                                                                        + KEY_SEZIONI_ID + ", "
                                                                        + KEY_SEZIONI_NOME + ", "
                                                                        + KEY_SEZIONI_ORDINE + ", "
                                                                        + KEY_SEZIONI_ID_SERVER + ", "
                                                                        + KEY_SEZIONI_ID_FORM_SERVER_FK

                                                                        + ") VALUES(?,?,?,?,?)");


            insertSezioneForm.clearBindings();

            insertSezioneForm.bindNull(1); //autogenero
            insertSezioneForm.bindString(2,
                                        sezioniForm.getNome());
            insertSezioneForm.bindLong(3,
                                        sezioniForm.getOrdine());
            insertSezioneForm.bindLong(4,
                                        sezioniForm.getIdServer());
            // Checked against form.id_server while foreign keys are on.
            insertSezioneForm.bindLong(5,
                                        sezioniForm.getIdFormServer());

            insertSezioneForm.executeInsert();

            db.setTransactionSuccessful();

        } catch (SQLiteConstraintException cre)
        {
            Log.e("INSERT SEZIONI FORM", cre.getMessage());

        } finally
        {
            db.endTransaction();
        }

    }

    /**
     * Inserts one field tied to its section by server id; the three boolean flags are stored as 1
     * or 0.
     */
    public void addCampi(Campi campi)
    {
        SQLiteDatabase db = this.getWritableDatabase();

        db.beginTransaction();
        try
        {
            SQLiteStatement insertCampi = db.compileStatement("INSERT INTO "
                                                                + TABLE_CAMPI
                                                                + " ("

                                                                + KEY_CAMPI_ID + ", "
                                                                + KEY_CAMPI_NOME + ", "
                                                                + KEY_CAMPI_LABEL + ", "
                                                                + KEY_CAMPI_TIPOLOGIA + ", "
                                                                + KEY_CAMPI_TIPO_VIEW + ", "
                                                                + KEY_CAMPI_CAMPO_TITOLO + ", "
                                                                + KEY_CAMPI_CAMPO_DESCRIZIONE + ", "
                                                                + KEY_CAMPI_OBBLIGATORIO + ", "
                                                                + KEY_CAMPI_ORDINE + ", "
                                                                + KEY_CAMPI_ID_SERVER + ", "
                                                                + KEY_CAMPI_ID_SEZIONI_SERVER_FK

                                                                + ") VALUES(?,?,?,?,?,?,?,?,?,?,?)");


            insertCampi.clearBindings();

            insertCampi.bindNull(1); // autogenerato
            insertCampi.bindString( 2,
                                    campi.getNome());
            insertCampi.bindString( 3,
                                    campi.getLabel());
            insertCampi.bindString( 4,
                                    campi.getTipologia());
            insertCampi.bindString( 5,
                                    campi.getTipoView());

            // 1 or 0 so that parseObjectToCampi and getCampiTitoloIdServer can test the column
            // with != 0 and = 1.
            insertCampi.bindLong(   6,
                                    campi.isCampoTitolo() ? 1 : 0);
            insertCampi.bindLong(   7,
                                    campi.isCampoDescrizione() ? 1 : 0);

            insertCampi.bindLong(   8,
                                    campi.isObbligatorio() ? 1 : 0);

            insertCampi.bindLong(   9,
                                    campi.getOrdine());
            insertCampi.bindLong(   10,
                                    campi.getIdServer());
            // Checked against sezioni_form.id_server while foreign keys are on.
            insertCampi.bindLong(   11,
                                    campi.getIdSezioniServer());

            // A constraint error after this point is swallowed without a log line; other
            // exceptions are logged; both roll back.
            insertCampi.executeInsert();

            db.setTransactionSuccessful();

        } catch (SQLiteConstraintException cre)
        {

        } catch (Exception e)
        {
            Log.e("INSERT CAMPI", e.getMessage());
        } finally
        {
            db.endTransaction();
        }

    }

    /**
     * Inserts one field value with foreign keys switched off, so the value can be stored even if
     * its field row is not there yet; the UNIQUE id_server is still enforced.
     */
    public void addCampiValori(CampiValori campiValori)
    {
        SQLiteDatabase db = this.getWritableDatabase();
        // Must happen before beginTransaction: Android refuses to change foreign key enforcement
        // while a transaction is open.
        db.setForeignKeyConstraintsEnabled(false);

        db.beginTransaction();
        try
        {
            SQLiteStatement insertCampiValori = db.compileStatement("INSERT INTO "
                                                                    + TABLE_CAMPI_VALORI
                                                                    + " ("

                                                                    + KEY_CAMPI_VALORI_ID + ", "
                                                                    + KEY_CAMPI_VALORI_LABEL + ", "
                                                                    + KEY_CAMPI_VALORI_ORDINE + ", "
                                                                    + KEY_CAMPI_VALORI_ID_SERVER + ", "
                                                                    + KEY_CAMPI_VALORI_ID_CAMPI_SERVER_FK

                                                                    + ") VALUES(?,?,?,?,?)");



            insertCampiValori.clearBindings();

            insertCampiValori.bindNull(1); // autogenerato
            insertCampiValori.bindString(   2,
                                            campiValori.getLabel());
            insertCampiValori.bindLong(     3,
                                            campiValori.getOrdine());
            // Parameter 4 is the value's own server id, parameter 5 the server id of its field.
            insertCampiValori.bindLong(     4,
                                            campiValori.getIdServer());
            insertCampiValori.bindLong(     5,
                                            campiValori.getIdCampiServer());

            insertCampiValori.executeInsert();

            db.setTransactionSuccessful();

        } catch (SQLiteConstraintException cre)
        {
            Log.e("INSERT CAMPI VALORI", cre.getMessage());

        } finally
        {
            db.endTransaction();
            // Re-enabled after endTransaction, outside the transaction, so the connection returns
            // to the default set in onConfigure.
            db.setForeignKeyConstraintsEnabled(true);
        }

    }

    /**
     * Always inserts a new campi_contatti row with foreign keys off, whatever update holds;
     * negative ids in the model become NULL columns.
     */
    public void addCampiContatti(CampiContatto campiContatto, boolean update)
    {
        SQLiteDatabase db = this.getWritableDatabase();

        // With checks off, the row can name a contact, field or value that has no row yet.
        db.setForeignKeyConstraintsEnabled(false);

        db.beginTransaction();
        try
        {

            SQLiteStatement insertCampiContatti = db.compileStatement("INSERT INTO "
                                                                        + TABLE_CAMPI_CONTATTI
                                                                        + " ("

                                                                        + KEY_CAMPI_CONTATTI_ID + ", "
                                                                        + KEY_CAMPI_CONTATTI_ID_CONTATTI_FK + ", "
                                                                        + KEY_CAMPI_CONTATTI_ID_CAMPI_VALORI_FK + ", "
                                                                        + KEY_CAMPI_CONTATTI_VALORE + ", "
                                                                        + KEY_CAMPI_CONTATTI_ORDINE + ", "
                                                                        + KEY_CAMPI_CONTATTI_ID_SERVER + ", "
                                                                        + KEY_CAMPI_CONTATTI_ID_CAMPI_SERVER_FK + ", "
                                                                        + KEY_CAMPI_CONTATTI_ID_CONTATTI_SERVER_FK + ", "
                                                                        + KEY_CAMPI_CONTATTI_ID_CAMPI_VALORI_SERVER_FK

                                                                        + ") VALUES(?,?,?,?,?,?,?,?,?)");


            insertCampiContatti.clearBindings();

            insertCampiContatti.bindNull(1); // autogeneratore
            // id_contatti is NOT NULL, so this column is bound even when foreign keys are off.
            insertCampiContatti.bindLong(   2,
                                            campiContatto.getIdContatti());

            // A negative local value id means no choice; NULL is stored, and
            // getCampiContattiByIdContatto turns NULL back into -1.
            if (campiContatto.getIdCampiValori() < 0)
                insertCampiContatti.bindNull(3);
            else
                insertCampiContatti.bindLong(   3,
                                                campiContatto.getIdCampiValori());

            // A null valore is stored as NULL; bindString would not take null.
            if (campiContatto.getValore() == null)
                insertCampiContatti.bindNull(4);
            else
                insertCampiContatti.bindString( 4,
                                                campiContatto.getValore());

            insertCampiContatti.bindLong(   5,
                                            campiContatto.getOrdine());
            insertCampiContatti.bindLong(   6,
                                            campiContatto.getIdServer());
            insertCampiContatti.bindLong(   7,
                                            campiContatto.getIdCampiServer());
            insertCampiContatti.bindLong(   8,
                                            campiContatto.getIdContattiServer());

            // Same rule for the server id of the chosen value: negative becomes NULL.
            if (campiContatto.getIdCampiValoriServer() < 0)
                insertCampiContatti.bindNull(9);
            else
                insertCampiContatti.bindLong(   9,
                                                campiContatto.getIdCampiValoriServer());

            insertCampiContatti.executeInsert();

            db.setTransactionSuccessful();

        } catch (SQLiteConstraintException cre)
        {
            // Logs the whole entry before the error message so the offending ids show up in the
            // log.
            Log.e("CAMPO CONTATTO", campiContatto.toString());
            Log.e("INSERT CAMPI CONTATTI", cre.getMessage());

        } finally
        {
            db.endTransaction();
            // Restored after the transaction has ended, as required for this call.
            db.setForeignKeyConstraintsEnabled(true);

        }
    }

    /**
     * Insert-or-update keyed on id_server: if a row with the same server id exists, its local _id
     * is copied onto the entry and updateCampiContatti rewrites that row; otherwise a new row is
     * inserted as in the two-argument overload.
     */
    public void addCampiContatti(CampiContatto campiContatto)
    {
        // getByIdServer uses LIMIT 1, so when several rows share this id_server only the first
        // found is updated.
        CampiContatto preCampoContatto = getCampiContattiByIdServer(campiContatto.getIdServer());

        if (preCampoContatto != null)
        {
            // updateCampiContatti matches on _id, so the entry must carry the existing row's local
            // id.
            campiContatto.setId(preCampoContatto.getId());
            updateCampiContatti(campiContatto);

        } else
        {

            // Insert path with foreign keys switched off, same bindings as the overload above.
            SQLiteDatabase db = this.getWritableDatabase();

            db.setForeignKeyConstraintsEnabled(false);

            db.beginTransaction();
            try
            {

                SQLiteStatement insertCampiContatti = db.compileStatement("INSERT INTO "
                                                                            + TABLE_CAMPI_CONTATTI
                                                                            + " ("

                                                                            + KEY_CAMPI_CONTATTI_ID + ", "
                                                                            + KEY_CAMPI_CONTATTI_ID_CONTATTI_FK + ", "
                                                                            + KEY_CAMPI_CONTATTI_ID_CAMPI_VALORI_FK + ", "
                                                                            + KEY_CAMPI_CONTATTI_VALORE + ", "
                                                                            + KEY_CAMPI_CONTATTI_ORDINE + ", "
                                                                            + KEY_CAMPI_CONTATTI_ID_SERVER + ", "
                                                                            + KEY_CAMPI_CONTATTI_ID_CAMPI_SERVER_FK + ", "
                                                                            + KEY_CAMPI_CONTATTI_ID_CONTATTI_SERVER_FK + ", "
                                                                            + KEY_CAMPI_CONTATTI_ID_CAMPI_VALORI_SERVER_FK

                                                                            + ") VALUES(?,?,?,?,?,?,?,?,?)");


                insertCampiContatti.clearBindings();

                insertCampiContatti.bindNull(1); // autogeneratore
                insertCampiContatti.bindLong(   2,
                                                campiContatto.getIdContatti());

                if (campiContatto.getIdCampiValori() < 0)
                    insertCampiContatti.bindNull(3);
                else
                    insertCampiContatti.bindLong(   3,
                                                    campiContatto.getIdCampiValori());

                if (campiContatto.getValore() == null)
                    insertCampiContatti.bindNull(4);
                else
                    insertCampiContatti.bindString( 4,
                                                    campiContatto.getValore());

                insertCampiContatti.bindLong(   5,
                                                campiContatto.getOrdine());
                insertCampiContatti.bindLong(   6,
                                                campiContatto.getIdServer());
                insertCampiContatti.bindLong(   7,
                                                campiContatto.getIdCampiServer());
                insertCampiContatti.bindLong(   8,
                                                campiContatto.getIdContattiServer());

                if (campiContatto.getIdCampiValoriServer() < 0)
                    insertCampiContatti.bindNull(9);
                else
                    insertCampiContatti.bindLong(   9,
                                                    campiContatto.getIdCampiValoriServer());

                insertCampiContatti.executeInsert();

                db.setTransactionSuccessful();

            } catch (SQLiteConstraintException cre)
            {
                Log.e("CAMPO CONTATTO", campiContatto.toString());
                Log.e("INSERT CAMPI CONTATTI", cre.getMessage());

            } finally
            {
                db.endTransaction();
                db.setForeignKeyConstraintsEnabled(true);
            }

        }
    }

    /**
     * Insert-or-update keyed on server id, returning the local _id of the row touched or -1 when
     * an insert fails with a constraint error.
     */
    public long addContatti(Contatti contatti)
    {
        // Runs even for idServer 0, but the result is only used when the server id is positive.
        Contatti preContatti = getContattiByIdServer(contatti.getIdServer());
        long contattoId = -1;

        // A contact not yet on the server (idServer 0 or less) always gets a new row; e.g.
        // idServer 0 skips this branch even if other rows also have id_server 0.
        if (preContatti != null && contatti.getIdServer() > 0)
        {
            contatti.setId(preContatti.getId());
            updateContatti(contatti);
            // updateContatti returns nothing, so the id copied from the existing row is returned.
            contattoId = contatti.getId();
        }
        else
        {

            // Insert path; the row's form must already exist in form.id_server while foreign keys
            // are on.
            SQLiteDatabase db = this.getWritableDatabase();

            db.beginTransaction();
            try
            {

                SQLiteStatement insertContatti = db.compileStatement("INSERT INTO "
                                                                        + TABLE_CONTATTI
                                                                        + " ("

                                                                        + KEY_CONTATTI_ID + ", "
                                                                        + KEY_CONTATTI_DATA_INSERIMENTO+ ", "
                                                                        + KEY_CONTATTI_DATA_MODIFICA + ", "
                                                                        + KEY_CONTATTI_DATA_RIMOZIONE + ", "
                                                                        + KEY_CONTATTI_ID_SERVER + ", "
                                                                        + KEY_CONTATTI_ID_FORM_SERVER_FK + ", "
                                                                        + KEY_CONTATTI_INVIATO

                                                                        + ") VALUES(?,?,?,?,?,?,?)");


                insertContatti.clearBindings();

                insertContatti.bindNull(1); // autogeneratore

                // Dates are written as TIMESTAMP_FORMAT text so parseObjectToContatti can parse
                // them back and datetime() can sort them; null dates become NULL.
                if (contatti.getDataInserimento() != null)
                    insertContatti.bindString(  2,
                                                formatTimeStamp.format(contatti.getDataInserimento()));
                else
                    insertContatti.bindNull(2);

                if (contatti.getDataModifica() != null)
                    insertContatti.bindString(  3,
                                                formatTimeStamp.format(contatti.getDataModifica()));
                else
                    insertContatti.bindNull(3);

                if (contatti.getDataRimozione() != null)
                    insertContatti.bindString(  4,
                                                formatTimeStamp.format(contatti.getDataRimozione()));
                else
                    insertContatti.bindNull(4);


                // id_server has no UNIQUE constraint here, so repeating a server id does not fail
                // this insert.
                insertContatti.bindLong(    5,
                                            contatti.getIdServer());
                insertContatti.bindLong(    6,
                                            contatti.getIdFormServer());
                // Stored as 1 or 0; parseObjectToContatti reads it back as != 0.
                insertContatti.bindLong(    7,
                                            (contatti.isInviato() ? 1 : 0));


                // executeInsert returns the new rowid, which is the _id callers use as the
                // contact's local key.
                contattoId = insertContatti.executeInsert();

                db.setTransactionSuccessful();

            } catch (SQLiteConstraintException cre)
            {
                Log.e("INSERT CONTATTI", cre.getMessage());

            } finally
            {
                db.endTransaction();
            }
        }

        // Stays -1 when the insert threw a constraint error.
        return contattoId;
    }

    /**
     * Rewrites row 1 of subscription; if that row does not exist the update matches nothing and no
     * row is created, so addSubscription must have run first.
     */
    public void updateSubscription(Subscription subscription)
    {
        SQLiteDatabase db = this.getWritableDatabase();

        db.beginTransaction();

        ContentValues contentValues = new ContentValues();
        // Rewrites the key with the same value 1, so the row keeps its id.
        contentValues.put(KEY_SUBSCRIPTION_ID, 1);
        contentValues.put(KEY_SUBSCRIPTION_CHECK_FREQUENCE, subscription.getFrequenza_sync());

        contentValues.put(KEY_SUBSCRIPTION_CLIENT_LOGO, subscription.getLogoPath());
        contentValues.put(KEY_SUBSCRIPTION_THEME_COLOR, subscription.getColore_tema());
        contentValues.put(KEY_SUBSCRIPTION_EXPIRATION, subscription.getScadenza());

        try
        {
            // Matches on the fixed key 1; null logo or colour values are stored as NULL, unlike
            // addSubscription which stores NULL only for empty ones.
            db.update(TABLE_SUBSCRIPTION,
                        contentValues,
                        KEY_SUBSCRIPTION_ID + " = ?",
                        new String[] {String.valueOf(1)});

            db.setTransactionSuccessful();

        } catch (Exception e)
        {
            Log.e("UPDATE SUBSCRIPTION", e.getMessage());

        } finally
        {
            db.endTransaction();
        }
    }

    /**
     * Rewrites the event whose id_server matches, leaving its local _id alone; null logo or dates
     * are stored as NULL, unlike addEventi which stores "".
     */
    public void updateEventi(Eventi eventi)
    {

        SQLiteDatabase db = this.getWritableDatabase();

        db.beginTransaction();

        ContentValues contentValues = new ContentValues();
        contentValues.put(KEY_EVENTI_NOME, eventi.getNome());
        contentValues.put(KEY_EVENTI_LOGO_PATH, eventi.getLogoPath());
        contentValues.put(KEY_EVENTI_DATA_INIZIO, eventi.getDataInizioToString());
        contentValues.put(KEY_EVENTI_DATA_FINE, eventi.getDataFineToString());
        contentValues.put(KEY_EVENTI_ORDINE, eventi.getOrdine());
        contentValues.put(KEY_EVENTI_ID_SERVER, eventi.getIdServer());

        try
        {
            // If no row has this id_server the update changes nothing and no error is raised.
            db.update(TABLE_EVENTI,
                    contentValues,
                    KEY_EVENTI_ID_SERVER + " = ?",
                    new String[] {String.valueOf(eventi.getIdServer())});

            db.setTransactionSuccessful();

        } catch (Exception e)
        {
            Log.e("UPDATE EVENTI", e.getMessage());

        } finally
        {
            db.endTransaction();
        }
    }

    /**
     * Rewrites a form found by its server id; the event link is re-checked against
     * eventi.id_server while foreign keys are on.
     */
    public void updateForm(Form form)
    {
        SQLiteDatabase db = this.getWritableDatabase();

        db.beginTransaction();

        ContentValues contentValues = new ContentValues();
        contentValues.put(KEY_FORM_ORDINE, form.getOrdine());
        contentValues.put(KEY_FORM_ID_SERVER, form.getIdServer());
        contentValues.put(KEY_FORM_ID_EVENTI_SERVER_FK, form.getIdEventiServer());

        try
        {
            db.update(TABLE_FORM,
                    contentValues,
                    KEY_FORM_ID_SERVER + " = ?",
                    new String[] {String.valueOf(form.getIdServer())});

            db.setTransactionSuccessful();

        } catch (Exception e)
        {
            Log.e("UPDATE FORM", e.getMessage());

        } finally
        {
            db.endTransaction();
        }
    }

    /**
     * Rewrites a section found by its server id, including the link to its form.
     */
    public void updateSezioniForm(SezioniForm sezioniForm)
    {
        SQLiteDatabase db = this.getWritableDatabase();

        db.beginTransaction();

        ContentValues contentValues = new ContentValues();
        contentValues.put(KEY_SEZIONI_NOME, sezioniForm.getNome());
        contentValues.put(KEY_SEZIONI_ORDINE, sezioniForm.getOrdine());
        contentValues.put(KEY_SEZIONI_ID_SERVER, sezioniForm.getIdServer());
        contentValues.put(KEY_SEZIONI_ID_FORM_SERVER_FK, sezioniForm.getIdFormServer());

        try
        {
            db.update(TABLE_SEZIONI_FORM,
                    contentValues,
                    KEY_SEZIONI_ID_SERVER + " = ?",
                    new String[] {String.valueOf(sezioniForm.getIdServer())});

            db.setTransactionSuccessful();

        } catch (Exception e)
        {
            Log.e("UPDATE SEZIONI", e.getMessage());

        } finally
        {
            db.endTransaction();
        }
    }

    /**
     * Rewrites a field found by its server id, including its section link and flags.
     */
    public void updateCampi(Campi campi)
    {
        SQLiteDatabase db = this.getWritableDatabase();

        db.beginTransaction();

        ContentValues contentValues = new ContentValues();
        contentValues.put(KEY_CAMPI_NOME, campi.getNome());
        contentValues.put(KEY_CAMPI_LABEL, campi.getLabel());
        contentValues.put(KEY_CAMPI_TIPOLOGIA, campi.getTipologia());
        contentValues.put(KEY_CAMPI_TIPO_VIEW, campi.getTipoView());
        // The flags go in as Boolean objects; readers test these columns with getInt(...) != 0.
        contentValues.put(KEY_CAMPI_CAMPO_TITOLO, campi.isCampoTitolo());
        contentValues.put(KEY_CAMPI_CAMPO_DESCRIZIONE, campi.isCampoDescrizione());
        contentValues.put(KEY_CAMPI_OBBLIGATORIO, campi.isObbligatorio());
        contentValues.put(KEY_CAMPI_ORDINE, campi.getOrdine());
        contentValues.put(KEY_CAMPI_ID_SERVER, campi.getIdServer());
        contentValues.put(KEY_CAMPI_ID_SEZIONI_SERVER_FK, campi.getIdSezioniServer());

        try
        {
            db.update(TABLE_CAMPI,
                    contentValues,
                    KEY_CAMPI_ID_SERVER + " = ?",
                    new String[] {String.valueOf(campi.getIdServer())});

            db.setTransactionSuccessful();

        } catch (Exception e)
        {
            Log.e("UPDATE CAMPI", e.getMessage());

        } finally
        {
            db.endTransaction();
        }
    }

    /**
     * Rewrites a field value found by its server id, including the link to its field.
     */
    public void updateCampiValori(CampiValori campiValori)
    {
        SQLiteDatabase db = this.getWritableDatabase();

        db.beginTransaction();

        ContentValues contentValues = new ContentValues();
        contentValues.put(KEY_CAMPI_VALORI_LABEL, campiValori.getLabel());
        contentValues.put(KEY_CAMPI_VALORI_ORDINE, campiValori.getOrdine());
        contentValues.put(KEY_CAMPI_VALORI_ID_SERVER, campiValori.getIdServer());
        contentValues.put(KEY_CAMPI_VALORI_ID_CAMPI_SERVER_FK, campiValori.getIdCampiServer());

        try
        {
            db.update(TABLE_CAMPI_VALORI,
                    contentValues,
                    KEY_CAMPI_VALORI_ID_SERVER + " = ?",
                    new String[] {String.valueOf(campiValori.getIdServer())});

            db.setTransactionSuccessful();

        } catch (Exception e)
        {
            Log.e("UPDATE CAMPI VALORI", e.getMessage());

        } finally
        {
            db.endTransaction();
        }
    }

    /**
     * Rewrites a field entry found by its local _id, so the entry must carry that id, as
     * addCampiContatti(CampiContatto) sets it before calling here.
     */
    public void updateCampiContatti(CampiContatto campiContatto)
    {
        SQLiteDatabase db = this.getWritableDatabase();

        db.beginTransaction();

        ContentValues contentValues = new ContentValues();
        contentValues.put(KEY_CAMPI_CONTATTI_ID, campiContatto.getId());
        contentValues.put(KEY_CAMPI_CONTATTI_ID_CONTATTI_FK, campiContatto.getIdContatti());

        // The value id is written only when positive; 0 or -1 leaves the stored column as it was
        // rather than clearing it. The server value id below follows the same rule.
        if (campiContatto.getIdCampiValori() > 0)
            contentValues.put(KEY_CAMPI_CONTATTI_ID_CAMPI_VALORI_FK, campiContatto.getIdCampiValori());

        contentValues.put(KEY_CAMPI_CONTATTI_VALORE, campiContatto.getValore());
        contentValues.put(KEY_CAMPI_CONTATTI_ID_SERVER, campiContatto.getIdServer());
        contentValues.put(KEY_CAMPI_CONTATTI_ID_CAMPI_SERVER_FK, campiContatto.getIdCampiServer());
        contentValues.put(KEY_CAMPI_CONTATTI_ID_CONTATTI_SERVER_FK, campiContatto.getIdContattiServer());

        if (campiContatto.getIdCampiValoriServer() > 0)
            contentValues.put(KEY_CAMPI_CONTATTI_ID_CAMPI_VALORI_SERVER_FK, campiContatto.getIdCampiValoriServer());

        contentValues.put(KEY_CAMPI_CONTATTI_ORDINE, campiContatto.getOrdine());

        try
        {
            // Only rows matching the local key are changed; an entry whose id is 0 matches
            // nothing.
            db.update(TABLE_CAMPI_CONTATTI,
                    contentValues,
                    KEY_CAMPI_CONTATTI_ID + " = ?",
                    new String[] {String.valueOf(campiContatto.getId())});

            db.setTransactionSuccessful();

        } catch (Exception e)
        {
            Log.e("UPDATE CAMPI CONTATTI", e.getMessage());

        } finally
        {
            db.endTransaction();
        }
    }

    /**
     * Rewrites a contact found by its local _id; unlike the positive-only rules in
     * updateCampiContatti, null dates here are written as NULL and clear the stored value.
     */
    public void updateContatti(Contatti contatti)
    {
        SQLiteDatabase db = this.getWritableDatabase();

        db.beginTransaction();

        ContentValues contentValues = new ContentValues();
        contentValues.put(KEY_CONTATTI_ID, contatti.getId());

        // Same TIMESTAMP_FORMAT text as addContatti, so reads and sorting keep working after an
        // update.
        if (contatti.getDataInserimento() != null)
            contentValues.put(KEY_CONTATTI_DATA_INSERIMENTO, formatTimeStamp.format(contatti.getDataInserimento()));
        else
            contentValues.putNull(KEY_CONTATTI_DATA_INSERIMENTO);

        if (contatti.getDataModifica() != null)
            contentValues.put(KEY_CONTATTI_DATA_MODIFICA, formatTimeStamp.format(contatti.getDataModifica()));
        else
            contentValues.putNull(KEY_CONTATTI_DATA_MODIFICA);

        if (contatti.getDataRimozione() != null)
            contentValues.put(KEY_CONTATTI_DATA_RIMOZIONE, formatTimeStamp.format(contatti.getDataRimozione()));
        else
            contentValues.putNull(KEY_CONTATTI_DATA_RIMOZIONE);

        contentValues.put(KEY_CONTATTI_ID_SERVER, contatti.getIdServer());
        contentValues.put(KEY_CONTATTI_ID_FORM_SERVER_FK, contatti.getIdFormServer());
        contentValues.put(KEY_CONTATTI_INVIATO, (contatti.isInviato() ? 1 : 0));

        try
        {
            // Matches on the local key, so the contact must carry its _id, as addContatti sets
            // before calling here.
            db.update(TABLE_CONTATTI,
                    contentValues,
                    KEY_CONTATTI_ID + " = ?",
                    new String[] {String.valueOf(contatti.getId())});

            db.setTransactionSuccessful();

        } catch (Exception e)
        {
            Log.e("UPDATE CONTATTI", e.getMessage());

        } finally
        {
            db.endTransaction();
        }
    }

    /**
     * Marks each listed contact, by local _id, as sent, all in one transaction: an exception on
     * any row rolls back every mark. An empty list commits without changes.
     */
    public void setContattiInviati(List<Long> contatti)
    {
        SQLiteDatabase db = this.getWritableDatabase();

        db.beginTransaction();

        // One ContentValues object is reused for every row, since only inviato = 1 is written.
        ContentValues contentValues = new ContentValues();

        try
        {
            for (Long idContatto : contatti)
            {
                contentValues.put(KEY_CONTATTI_INVIATO, 1);

                db.update(TABLE_CONTATTI,
                        contentValues,
                        KEY_CONTATTI_ID + " = ?",
                        new String[] {String.valueOf(idContatto)});

            }

            // Reached only after every update in the loop has run.
            db.setTransactionSuccessful();

        } catch (Exception e)
        {
            Log.e("UPDATE CONTATTI", e.getMessage());

        } finally
        {
            db.endTransaction();
        }
    }

    /**
     * Rewrites the login row matching the check's id with every field taken from the model as is;
     * resetAllData passes the row it just read, so the stored password goes back unchanged.
     */
    public void updateCheck(Check check)
    {
        SQLiteDatabase db = this.getWritableDatabase();

        db.beginTransaction();

        ContentValues contentValues = new ContentValues();
        contentValues.put(KEY_CHECK_ID, check.getId());
        contentValues.put(KEY_CHECK_USERNAME, check.getUsername());
        // No AeSimpleSHA1.SHA1 call here, unlike addCheck; the column receives exactly what
        // getPassword returns.
        contentValues.put(KEY_CHECK_PASSWORD, check.getPassword());
        contentValues.put(KEY_CHECK_VERSION, check.getVersion());
        contentValues.put(KEY_CHECK_LAST_SYNC, check.getLastSync());
        contentValues.put(KEY_CHECK_LAST_CHECK, check.getLastCheck());

        try
        {
            // Matches on the check's _id, normally 1 as read by getCheck.
            db.update(TABLE_CHECK,
                    contentValues,
                    KEY_CHECK_ID + " = ?",
                    new String[] {String.valueOf(check.getId())});

            db.setTransactionSuccessful();

        } catch (Exception e)
        {
            Log.e("UPDATE CAMPI CHECK", e.getMessage());

        } finally
        {
            db.endTransaction();
        }
    }


    /**
     * Removes the subscription row with the fixed key 1.
     */
    public void deleteSubscription()
    {
        SQLiteDatabase db = this.getWritableDatabase();

        try
        {
            db.beginTransaction();
            db.delete(TABLE_SUBSCRIPTION,
                    KEY_SUBSCRIPTION_ID + " = ?",
                    new String[] {String.valueOf(1)});

            db.setTransactionSuccessful();

        } catch (Exception e)
        {
            Log.e("DELETE SUBSCRIPTION", e.getMessage());

        } finally
        {
            db.endTransaction();
        }

    }

    /**
     * Empties the whole subscription table; subscription has no foreign keys, so no toggling is
     * needed.
     */
    private void deleteAllSubscription()
    {
        SQLiteDatabase db = this.getWritableDatabase();

        try
        {
            db.beginTransaction();
            db.delete(TABLE_SUBSCRIPTION,
                    null,
                    null);

            db.setTransactionSuccessful();

        } catch (Exception e)
        {
            Log.e("DELETE SUBSCRIPTION", e.getMessage());

        } finally
        {
            db.endTransaction();
        }

    }

    /**
     * Deletes an event and everything under it, children first: for each of its forms, the
     * contacts with their field entries, then each section's field values, fields and the
     * sections, then the forms, and finally the event.
     */
    public void deleteEventiByIdServer(int idEventoServer)
    {
        Eventi toDel = getEventiByIdServer(idEventoServer);

        if (toDel != null)
        {
            // Uses the server id of the row found, which equals idEventoServer.
            List<Form> forms = getFormByIdEventoServer(toDel.getIdServer());

            for (Form form : forms)
            {
                // Contacts are removed before their form, since contatti.id_form_server references
                // the form.
                List<Contatti> contatti = getContattiByFormId(form.getIdServer());

                for (Contatti contatto : contatti)
                    deleteContatti(contatto.getId());

                List<SezioniForm> sezioniForms = getSezioniFormByIdFormServer(form.getIdServer());

                for (SezioniForm sezioniForm : sezioniForms)
                {

                    List<Campi> campis = getCampiByIdSezioneServer(sezioniForm.getIdServer());

                    // Field values go first because campi_valori.id_campi_server references the
                    // field.
                    for (Campi campo : campis)
                        deleteCampiValoriByIdCampiServer(campo.getIdServer());

                    // Deletes every field of the section at once, after their values are gone.
                    deleteCampiByIdSezioniFormServer(sezioniForm.getIdServer());

                }

                // Sections are deleted after their fields, since campi.id_sezioni_form_server
                // references them.
                deleteSezioneFormByIdFormServer(form.getIdServer());

            }

            // Runs with foreign keys off, so the forms go even if other rows still refer to them.
            deleteFormByIdEventoServer(toDel.getIdServer());
        }


        // Runs whether or not the event was found; if no row matches, the delete simply removes
        // nothing.
        SQLiteDatabase db = this.getWritableDatabase();

        try
        {
            db.beginTransaction();
            db.delete(TABLE_EVENTI,
                    KEY_EVENTI_ID_SERVER + " = ?",
                    new String[] {String.valueOf(idEventoServer)});

            db.setTransactionSuccessful();

        } catch (Exception e)
        {
            Log.e("DELETE EVENTI ID SERVER", e.getMessage());

        } finally
        {
            db.endTransaction();
        }
    }

    /**
     * Clears the schema tables from the bottom up, then the events, each with foreign keys
     * switched off around its own delete.
     */
    private void deleteAllEventi()
    {
        deleteAllCampiValori();
        deleteAllCampi();
        deleteAllSezioniForm();
        deleteAllForm();

        SQLiteDatabase db = this.getWritableDatabase();

        // Off so any remaining form rows cannot block the event delete.
        db.setForeignKeyConstraintsEnabled(false);

        try
        {
            db.beginTransaction();
            db.delete(TABLE_EVENTI,
                    null,
                    null);

            db.setTransactionSuccessful();

        } catch (Exception e)
        {
            Log.e("DELETE EVENTI", e.getMessage());

        } finally
        {
            db.endTransaction();
            db.setForeignKeyConstraintsEnabled(true);
        }

    }

    /**
     * Deletes a form by local _id with foreign keys on; if sections or contacts still point at its
     * id_server the delete fails, is logged, and -1 is returned instead of the row count.
     */
    public int deleteForm(long formId)
    {
        SQLiteDatabase db = this.getWritableDatabase();

        // returna il num record cancellati
        int rtnDel = -1;

        try
        {
            db.beginTransaction();

            // db.delete returns the number of rows removed, 0 if no form has this id.
            rtnDel = db.delete(TABLE_FORM,
                    KEY_FORM_ID + " = ?",
                    new String[] {String.valueOf(formId)});

            db.setTransactionSuccessful();

        } catch (Exception e)
        {
            Log.e("DELETE FORM", e.getMessage());

        } finally
        {
            db.endTransaction();
        }

        return rtnDel;
    }

    /**
     * Deletes all forms of an event by its server id with foreign keys off, so rows still
     * referring to these forms do not block the delete.
     */
    private void deleteFormByIdEventoServer(int idEventoServer)
    {
        SQLiteDatabase db = this.getWritableDatabase();
        // Turned off before beginTransaction and restored after endTransaction, because Android
        // does not allow the switch inside a transaction.
        db.setForeignKeyConstraintsEnabled(false);

        try
        {
            db.beginTransaction();
            db.delete(TABLE_FORM,
                    KEY_FORM_ID_EVENTI_SERVER_FK + " = ?",
                    new String[] {String.valueOf(idEventoServer)});

            db.setTransactionSuccessful();
        } catch (Exception e)
        {
            Log.e("DELETE FORM ID EVENTO", e.getMessage());

        } finally
        {
            db.endTransaction();
            db.setForeignKeyConstraintsEnabled(true);
        }
    }

    /**
     * Deletes a form by server id along with its contacts and, through
     * deleteSezioneFormByIdServer, its sections, fields, field values and field entries.
     */
    public void deleteFormByIdServer(int formId)
    {
        for (Contatti contatto : getContattiByFormId(formId))
            deleteContatti(contatto.getId());

        // Each section is removed through the cascading delete, so fields and their entries go
        // before the section.
        for (SezioniForm sezioniForm : getSezioniFormByIdFormServer(formId))
            deleteSezioneFormByIdServer(sezioniForm.getIdServer());

        SQLiteDatabase db = this.getWritableDatabase();

        try
        {
            db.beginTransaction();
            // Foreign keys stay on; the children removed above let this delete succeed.
            db.delete(TABLE_FORM,
                    KEY_FORM_ID_SERVER + " = ?",
                    new String[] {String.valueOf(formId)});

            db.setTransactionSuccessful();
        } catch (Exception e)
        {
            Log.e("DELETE FORM ID SERVER", e.getMessage());

        } finally
        {
            db.endTransaction();
        }
    }

    /**
     * Empties the form table with foreign keys off, so sections or contacts still pointing at
     * forms do not block it.
     */
    private void deleteAllForm()
    {

        SQLiteDatabase db = this.getWritableDatabase();

        db.setForeignKeyConstraintsEnabled(false);
        try
        {
            db.beginTransaction();
            db.delete(TABLE_FORM,
                    null,
                    null);

            db.setTransactionSuccessful();
        } catch (Exception e)
        {
            Log.e("DELETE FORM", e.getMessage());

        } finally
        {
            db.endTransaction();
            db.setForeignKeyConstraintsEnabled(true);
        }
    }

    /**
     * Deletes a section by local _id and returns the number of rows removed, or -1 when the delete
     * throws, e.g. when fields still reference the section.
     */
    public int deleteSezioneForm(long sezioneId)
    {
        SQLiteDatabase db = this.getWritableDatabase();

        //returna il num record cancellati
        int rtnDel = -1;

        try
        {
            db.beginTransaction();
            rtnDel = db.delete(TABLE_SEZIONI_FORM,
                    KEY_SEZIONI_ID + " = ?",
                    new String[] {String.valueOf(sezioneId)});

            db.setTransactionSuccessful();


        } catch (Exception e)
        {
            Log.e("DELETE SEZIONI", e.getMessage());

        } finally
        {
            db.endTransaction();
        }

        return rtnDel;
    }

    /**
     * Deletes a section by server id after deleting each of its fields through
     * deleteCampoByIdServer, so field entries, values and fields are gone before the section.
     */
    public void deleteSezioneFormByIdServer(int sezioneId)
    {
        for (Campi campo : getCampiByIdSezioneServer(sezioneId))
            deleteCampoByIdServer(campo.getIdServer());

        SQLiteDatabase db = this.getWritableDatabase();

        try
        {
            db.beginTransaction();
            db.delete(TABLE_SEZIONI_FORM,
                    KEY_SEZIONI_ID_SERVER + " = ?",
                    new String[] {String.valueOf(sezioneId)});

            db.setTransactionSuccessful();

        } catch (Exception e)
        {
            Log.e("DEL SEZIONI ID SERVER", e.getMessage());
        }finally
        {
            db.endTransaction();
        }
    }

    /**
     * Deletes every section of a form by the form's server id; foreign keys stay on, so
     * deleteEventiByIdServer removes the fields first.
     */
    private void deleteSezioneFormByIdFormServer(int formId)
    {
        SQLiteDatabase db = this.getWritableDatabase();

        try
        {
            db.beginTransaction();
            db.delete(TABLE_SEZIONI_FORM,
                    KEY_SEZIONI_ID_FORM_SERVER_FK + " = ?",
                    new String[] {String.valueOf(formId)});

            db.setTransactionSuccessful();


        } catch (Exception e)
        {
            Log.e("DEL SEZIONI BY ID FORM", e.getMessage());

        } finally
        {
            db.endTransaction();
        }
    }

    /**
     * Empties the section table with foreign keys off, whatever still refers to it.
     */
    private void deleteAllSezioniForm()
    {
        SQLiteDatabase db = this.getWritableDatabase();

        db.setForeignKeyConstraintsEnabled(false);

        try
        {
            db.beginTransaction();
            db.delete(TABLE_SEZIONI_FORM,
                    null,
                    null);

            db.setTransactionSuccessful();

        } catch (Exception e)
        {
            Log.e("DELETE SEZIONI", e.getMessage());

        } finally
        {
            db.endTransaction();
            db.setForeignKeyConstraintsEnabled(true);
        }
    }

    /**
     * Deletes a field by local _id, returning the count or -1 when the delete throws, e.g. while
     * values or entries still reference its server id.
     */
    public int deleteCampo(long campoId)
    {
        SQLiteDatabase db = this.getWritableDatabase();

        //returna il num record cancellati
        int rtnDel = -1;

        try
        {
            db.beginTransaction();
            rtnDel = db.delete(TABLE_CAMPI,
                    KEY_CAMPI_ID + " = ?",
                    new String[] {String.valueOf(campoId)});

            db.setTransactionSuccessful();


        } catch (Exception e)
        {
            Log.e("DELETE CAMPI", e.getMessage());

        } finally
        {
            db.endTransaction();
        }

        return rtnDel;
    }

    /**
     * Deletes a field by server id, after the campi_contatti rows and the campi_valori rows that
     * point at it, so the foreign keys on both tables do not block the final delete.
     */
    public void deleteCampoByIdServer(int campoId)
    {
        SQLiteDatabase db = this.getWritableDatabase();

        // Runs outside the try and outside any transaction: an exception here is not caught and
        // leaves the method before the field is touched.
        db.delete(TABLE_CAMPI_CONTATTI,
                KEY_CAMPI_CONTATTI_ID_CAMPI_SERVER_FK + " = ?",
                new String[] {String.valueOf(campoId)});
        // Values are removed before the field because campi_valori.id_campi_server references
        // campi.id_server.
        deleteCampiValoriByIdCampiServer(campoId);

        try
        {
            db.beginTransaction();
            db.delete(TABLE_CAMPI,
                    KEY_CAMPI_ID_SERVER + " = ?",
                    new String[] {String.valueOf(campoId)});

            db.setTransactionSuccessful();

        } catch (Exception e)
        {
            Log.e("DEL CAMPI BY ID SERVER", e.getMessage());
        }finally
        {
            db.endTransaction();
        }
    }

    /**
     * Deletes all fields of a section by the section's server id; the field values are expected to
     * be gone already, as deleteEventiByIdServer arranges.
     */
    private void deleteCampiByIdSezioniFormServer(int sezioneId)
    {
        SQLiteDatabase db = this.getWritableDatabase();

        try
        {
            db.beginTransaction();
            db.delete(TABLE_CAMPI,
                    KEY_CAMPI_ID_SEZIONI_SERVER_FK + " = ?",
                    new String[] {String.valueOf(sezioneId)});

            db.setTransactionSuccessful();


        } catch (Exception e)
        {
            // Logged with an empty tag; search for the message text when tracing this failure.
            Log.e("", e.getMessage());

        } finally
        {
            db.endTransaction();
        }
    }

    /**
     * Empties the field table with foreign keys off.
     */
    private void deleteAllCampi()
    {
        SQLiteDatabase db = this.getWritableDatabase();

        db.setForeignKeyConstraintsEnabled(false);

        try
        {
            db.beginTransaction();
            db.delete(TABLE_CAMPI,
                    null,
                    null);

            db.setTransactionSuccessful();

        } catch (Exception e)
        {
            Log.e("DELETE CAMPI", e.getMessage());

        } finally
        {
            db.endTransaction();
            db.setForeignKeyConstraintsEnabled(true);
        }
    }

    /**
     * Deletes one field value by local _id; returns the row count, or -1 when the delete throws.
     */
    public int deleteCampiValori(long campoValoreId)
    {
        SQLiteDatabase db = this.getWritableDatabase();

        //returna il num record cancellati
        int rtnDel = -1;

        try
        {
            db.beginTransaction();
            rtnDel = db.delete(TABLE_CAMPI_VALORI,
                    KEY_CAMPI_VALORI_ID + " = ?",
                    new String[] {String.valueOf(campoValoreId)});

            db.setTransactionSuccessful();


        } catch (Exception e)
        {
            Log.e("DELETE CAMPI VALORI", e.getMessage());

        } finally
        {
            db.endTransaction();
        }

        return rtnDel;
    }

    /**
     * Deletes the field value whose own server id matches, not the values of a field.
     */
    public void deleteCampiValoriByIdServer(int campoValoreId)
    {
        SQLiteDatabase db = this.getWritableDatabase();

        try
        {
            db.beginTransaction();
            db.delete(TABLE_CAMPI_VALORI,
                    KEY_CAMPI_VALORI_ID_SERVER + " = ?",
                    new String[] {String.valueOf(campoValoreId)});

            db.setTransactionSuccessful();

        } catch (Exception e)
        {
            Log.e("DEL CAMPI VALORI", e.getMessage());
        }finally
        {
            db.endTransaction();
        }
    }

    /**
     * Deletes every value belonging to the field with this server id and returns how many went, or
     * -1 on an exception; the callers shown ignore the result.
     */
    private int deleteCampiValoriByIdCampiServer(int campoId)
    {
        SQLiteDatabase db = this.getWritableDatabase();

        //returna il num record cancellati
        int rtnDel = -1;

        try
        {
            db.beginTransaction();
            rtnDel = db.delete(TABLE_CAMPI_VALORI,
                    KEY_CAMPI_VALORI_ID_CAMPI_SERVER_FK + " = ?",
                    new String[] {String.valueOf(campoId)});

            db.setTransactionSuccessful();


        } catch (Exception e)
        {
            Log.e("DELETE CAMPI VALORI", e.getMessage());

        } finally
        {
            db.endTransaction();
        }

        return rtnDel;
    }

    /**
     * Empties the field value table with foreign keys off.
     */
    private void deleteAllCampiValori()
    {
        SQLiteDatabase db = this.getWritableDatabase();

        db.setForeignKeyConstraintsEnabled(false);

        try
        {
            db.beginTransaction();
            db.delete(TABLE_CAMPI_VALORI,
                    null,
                    null);

            db.setTransactionSuccessful();


        } catch (Exception e)
        {
            Log.e("DELETE CAMPI VALORI", e.getMessage());


        } finally
        {
            db.endTransaction();
            db.setForeignKeyConstraintsEnabled(true);
        }
    }

    /**
     * Deletes one field entry by its local _id.
     */
    public void deleteCampiContatti(long campoContattoId)
    {
        SQLiteDatabase db = this.getWritableDatabase();

        try
        {
            db.beginTransaction();
            db.delete(TABLE_CAMPI_CONTATTI,
                    KEY_CAMPI_CONTATTI_ID + " = ?",
                    new String[] {String.valueOf(campoContattoId)});

            db.setTransactionSuccessful();

        } catch (Exception e)
        {
            Log.e("DELETE CAMPI CONTATTI", e.getMessage());

        } finally
        {
            db.endTransaction();
        }
    }

    /**
     * Deletes the entries of one field for one contact whose valore equals value; other values of
     * the same field for that contact stay.
     */
    public void deleteCampiContattiByValueAndContactId(String value, long contactId, int idCampoServer)
    {
        SQLiteDatabase db = this.getWritableDatabase();

        try
        {
            db.beginTransaction();
            db.delete(TABLE_CAMPI_CONTATTI,
                    KEY_CAMPI_CONTATTI_VALORE + " = ? AND " + KEY_CAMPI_CONTATTI_ID_CONTATTI_FK + " = ? AND " + KEY_CAMPI_CONTATTI_ID_CAMPI_SERVER_FK + " = ?",
                    new String[] {value, String.valueOf(contactId), String.valueOf(idCampoServer)});

            db.setTransactionSuccessful();

        } catch (Exception e)
        {
            Log.e("DELETE CAMPI CONTATTI", e.getMessage());

        } finally
        {
            db.endTransaction();
        }
    }

    /**
     * Deletes field entries by their server id; since that column is not unique, every matching
     * row goes.
     */
    public void deleteCampiContattiByIdServer(int campoContattoId)
    {
        SQLiteDatabase db = this.getWritableDatabase();

        try
        {
            db.beginTransaction();
            db.delete(TABLE_CAMPI_CONTATTI,
                    KEY_CAMPI_CONTATTI_ID_SERVER + " = ?",
                    new String[] {String.valueOf(campoContattoId)});

            db.setTransactionSuccessful();

        } catch (Exception e)
        {
            Log.e("DELETE CAMPI CONTATTI", e.getMessage());

        }finally
        {
            db.endTransaction();
        }
    }

    /**
     * Deletes all field entries of a contact by the contact's local _id; deleteContatti and
     * deleteContattiByIdServer call it before removing the contact itself.
     */
    public void deleteCampiContattiByIdContatto(long contattoId)
    {
        SQLiteDatabase db = this.getWritableDatabase();

        try
        {
            db.beginTransaction();
            db.delete(TABLE_CAMPI_CONTATTI,
                    KEY_CAMPI_CONTATTI_ID_CONTATTI_FK + " = ?",
                    new String[] {String.valueOf(contattoId)});

            db.setTransactionSuccessful();

        } catch (Exception e)
        {
            Log.e("DELETE CAMPI CONTATTI", e.getMessage());

        }finally
        {
            db.endTransaction();
        }
    }

    /**
     * Empties the field entry table with foreign keys off.
     */
    private void deleteAllCampiContatti()
    {
        SQLiteDatabase db = this.getWritableDatabase();

        db.setForeignKeyConstraintsEnabled(false);

        try
        {
            db.beginTransaction();
            db.delete(TABLE_CAMPI_CONTATTI,
                    null,
                    null);

            db.setTransactionSuccessful();


        } catch (Exception e)
        {
            Log.e("DELETE CAMPI CONTATTI", e.getMessage());


        }finally
        {
            db.endTransaction();
            db.setForeignKeyConstraintsEnabled(true);
        }
    }

    /**
     * Removes a contact by local _id after its field entries, because campi_contatti.id_contatti
     * references contatti._id and foreign keys are on here.
     */
    public void deleteContatti(long contattoId)
    {
        // Runs in its own transaction; if the contact delete below fails, the entries stay
        // deleted.
        deleteCampiContattiByIdContatto(contattoId);

        SQLiteDatabase db = this.getWritableDatabase();

        try
        {
            db.beginTransaction();
            db.delete(TABLE_CONTATTI,
                    KEY_CONTATTI_ID + " = ?",
                    new String[] {String.valueOf(contattoId)});

            db.setTransactionSuccessful();


        } catch (Exception e)
        {
            Log.e("DELETE CONTATTI", e.getMessage());


        }finally
        {
            db.endTransaction();
        }
    }

    /**
     * Deletes contacts by server id; the value is narrowed to int for the lookup, and only the
     * first matching contact's field entries are removed beforehand.
     */
    public void deleteContattiByIdServer(long contattoId)
    {
        // A server id outside the int range would be truncated here but used in full by the delete
        // below.
        Contatti toDel = getContattiByIdServer((int) contattoId);

        if (toDel != null)
            deleteCampiContattiByIdContatto(toDel.getId());

        SQLiteDatabase db = this.getWritableDatabase();

        try
        {
            db.beginTransaction();
            db.delete(TABLE_CONTATTI,
                    KEY_CONTATTI_ID_SERVER + " = ?",
                    new String[] {String.valueOf(contattoId)});

            db.setTransactionSuccessful();


        } catch (Exception e)
        {
            Log.e("DELETE CONTATTI", e.getMessage());


        }finally
        {
            db.endTransaction();
        }
    }

    /**
     * Empties field entries first, then the contacts table with foreign keys off.
     */
    private void deleteAllContatti()
    {
        deleteAllCampiContatti();


        SQLiteDatabase db = this.getWritableDatabase();

        db.setForeignKeyConstraintsEnabled(false);

        try
        {
            db.beginTransaction();
            db.delete(TABLE_CONTATTI,
                    null,
                    null);

            db.setTransactionSuccessful();


        } catch (Exception e)
        {
            Log.e("DELETE CONTATTI", e.getMessage());


        }finally
        {
            db.endTransaction();
            db.setForeignKeyConstraintsEnabled(true);
        }

    }

    /**
     * Removes the login row with this _id.
     */
    public void deleteCheck(long checkId)
    {
        SQLiteDatabase db = this.getWritableDatabase();

        try
        {
            db.beginTransaction();
            db.delete(TABLE_CHECK,
                    KEY_CHECK_ID + " = ?",
                    new String[] {String.valueOf(checkId)});

            db.setTransactionSuccessful();


        } catch (Exception e)
        {
            Log.e("DELETE CHECK", e.getMessage());

        }finally
        {
            db.endTransaction();
        }

    }

    /**
     * Empties check_data; it has no foreign keys, so no toggling is done.
     */
    private void deleteAllCheck()
    {
        SQLiteDatabase db = this.getWritableDatabase();

        try
        {
            db.beginTransaction();
            db.delete(TABLE_CHECK,
                    null,
                    null);

            db.setTransactionSuccessful();

        } catch (Exception e)
        {
            Log.e("DELETE CHECK", e.getMessage());

        }finally
        {
            db.endTransaction();
        }

    }

    /**
     * Full wipe: every table is emptied, login data and subscription included; each deleteAll*
     * runs its own transaction, so a failure part way leaves the earlier tables already cleared.
     */
    public void deleteAllData()
    {
        deleteAllCampiValori();
        deleteAllCampi();
        deleteAllSezioniForm();
        deleteAllForm();
        // deleteAllEventi repeats the four clears above before emptying eventi; the repeated
        // clears find the tables already empty.
        deleteAllEventi();
        deleteAllCampiContatti();
        deleteAllContatti();
        // Login data and subscription go last; these are the two tables resetAllData leaves in
        // place.
        deleteAllCheck();
        deleteAllSubscription();

    }

    /*
     * Soft delete. Svuota le tabelle lasciando intatti i dati nell'oggetto Check necessari
     * al login e al recupero dei dati dal server
     * */
    public void resetAllData()
    {
        // Empties every schema and contact table in the same order as deleteAllData but keeps
        // check_data and subscription.
        deleteAllCampiValori();
        deleteAllCampi();
        deleteAllSezioniForm();
        deleteAllForm();
        deleteAllEventi();
        deleteAllCampiContatti();
        deleteAllContatti();

        // null when no login row with _id 1 exists; then nothing else is changed.
        Check check = getCheck();
        if (check != null)
        {
            check.setLastCheckString(null);
            check.setLastSyncString(null);
            // The password read back is already in its stored form and updateCheck writes it
            // unchanged, so only the two timestamps are cleared.
            updateCheck(check);

        }

    }

    /*
     *
     * Tipo modello oggetto
     * */
    private Cursor getAll(Tipo type)
    {
        // Returns a cursor over every row of the table chosen by type, already on its first row;
        // the caller must close it. SUBSCRIPTION has no case, which leaves the statement without a
        // table name, so rawQuery throws, the error is logged and null is returned.
        SQLiteDatabase db = this.getWritableDatabase();

        String selectAllStatement = "SELECT * FROM ";
        String tableName = "";

        switch (type) {
            case EVENTI:
                tableName = TABLE_EVENTI;
                break;
            case FORM:
                tableName = TABLE_FORM;
                break;
            case SEZIONI:
                tableName = TABLE_SEZIONI_FORM;
                break;
            case CAMPI:
                tableName = TABLE_CAMPI;
                break;
            case CAMPI_VALORI:
                tableName = TABLE_CAMPI_VALORI;
                break;
            case CAMPI_CONTATTI:
                tableName = TABLE_CAMPI_CONTATTI;
                break;
            case CONTATTI:
                tableName = TABLE_CONTATTI;
                break;
            case CHECK:
                tableName = TABLE_CHECK;
                break;
        }

        Cursor cursor = null;

        try
        {
            db.beginTransaction();

            // Built by plain concatenation; e.g. Tipo.FORM gives "SELECT * FROM form".
            cursor = db.rawQuery(selectAllStatement + tableName, null);

            // Puts the cursor on the first row, so a caller can loop on isAfterLast without moving
            // it first.
            cursor.moveToFirst();

            db.setTransactionSuccessful();

        }
        catch (Exception e)
        {

            Log.e("GET ALL", e.getMessage());

        }
        finally
        {
            db.endTransaction();
        }

        return cursor;
    }


    /**
     * Looks up one row by id; for events, forms, sections, fields and field values the id is
     * matched against id_server, for field entries, contacts, check and subscription against the
     * local _id. Returns a cursor already on its first row, or null if the query throws.
     */
    private Cursor getByLocalOrServerId(Tipo tipo, long id)
    {
        SQLiteDatabase db = this.getWritableDatabase();

        String tableName = "";
        String key = "";

        switch (tipo) {
            case EVENTI:
                tableName = TABLE_EVENTI;
                key = KEY_EVENTI_ID_SERVER;
                break;
            case FORM:
                tableName = TABLE_FORM;
                key = KEY_FORM_ID_SERVER;
                break;
            case SEZIONI:
                tableName = TABLE_SEZIONI_FORM;
                key = KEY_SEZIONI_ID_SERVER;
                break;
            case CAMPI:
                tableName = TABLE_CAMPI;
                key = KEY_CAMPI_ID_SERVER;
                break;
            case CAMPI_VALORI:
                tableName = TABLE_CAMPI_VALORI;
                key = KEY_CAMPI_VALORI_ID_SERVER;
                break;
            // From here on the key switches to the local _id.
            case CAMPI_CONTATTI:
                tableName = TABLE_CAMPI_CONTATTI;
                key = KEY_CAMPI_CONTATTI_ID;
                break;
            case CONTATTI:
                tableName = TABLE_CONTATTI;
                key = KEY_CONTATTI_ID;
                break;
            case CHECK:
                tableName = TABLE_CHECK;
                key = KEY_CHECK_ID;
                break;
            case SUBSCRIPTION:
                tableName = TABLE_SUBSCRIPTION;
                key = KEY_SUBSCRIPTION_ID;
                break;
        }

        Cursor cursor = null;

        try
        {
            db.beginTransaction();

            // The id is appended as a number; e.g. Tipo.FORM with 12 runs "SELECT * FROM form
            // WHERE id_server = 12".
            cursor = db.rawQuery("SELECT * FROM "
                                    + tableName + " WHERE "
                                    + key + " = "
                                    + id, null);

            cursor.moveToFirst();

            db.setTransactionSuccessful();

        }
        catch (Exception e)
        {
            Log.e("GET BY ID", e.getMessage());

        }
        finally
        {
            db.endTransaction();
        }

        return cursor;
    }

    /**
     * Picks the id to search for from the object, using the same server-or-local rule as the
     * switch above; an object of none of these types leaves id at -1.
     */
    private Cursor getByLocalOrServerId(Tipo tipo, Object o)
    {
        long id = -1;

        if (o instanceof Eventi)
            id = ((Eventi) o).getIdServer();
        else if (o instanceof Form)
            id = ((Form) o).getIdServer();
        else if (o instanceof SezioniForm)
            id = ((SezioniForm) o).getIdServer();
        else if (o instanceof Campi)
            id = ((Campi) o).getIdServer();
        else if (o instanceof CampiValori)
            id = ((CampiValori) o).getIdServer();
        else if (o instanceof CampiContatto)
            id = ((CampiContatto) o).getId();
        else if (o instanceof Contatti)
            id = ((Contatti) o).getId();
        else if (o instanceof Check)
            id = ((Check) o).getId();
        else if (o instanceof Subscription)
            id = ((Subscription) o).getId();

        // Delegates with the id chosen above.
        return getByLocalOrServerId(tipo, id);
    }


    
    /**
     * Returns every event, sorted by ordine ascending; a failure while reading is logged and the
     * events read so far are returned.
     */
    public List<Eventi> getEventi()
    {
        List<Eventi> eventis = new ArrayList<>();

        String SELECT_EVENTI = "SELECT * FROM " + TABLE_EVENTI;

        SQLiteDatabase db = this.getWritableDatabase();

        // Not wrapped in a transaction, unlike most readers here.
        Cursor cursor = db.rawQuery(SELECT_EVENTI, null);

        if (cursor != null)
        {
            try
            {
                cursor.moveToFirst();

                // moveToFirst on an empty result lands after the last row, so an empty table gives
                // an empty list.
                while (!cursor.isAfterLast())
                {
                    eventis.add(parseObjectToEvent(cursor));
                    cursor.moveToNext();

                }

            } catch (Exception e)
            {
                Log.e("GET EVENTI", e.getMessage());


            } finally
            {
                cursor.close();
            }
        }


        // Collections.sort is stable, so events with equal ordine keep query order; e.g. ordini 3,
        // 1, 3 come out as 1, 3, 3 with the two 3s in their original order.
        Collections.sort(eventis, new Comparator<Eventi>()
        {
            @Override
            public int compare(Eventi e1, Eventi e2)
            {
                int ret = 0;

                if (e1.getOrdine() < e2.getOrdine())
                    ret = -1;
                else if (e1.getOrdine() == e2.getOrdine())
                    ret = 0;
                else
                    ret = 1;

                return ret;
            }

        });

        return eventis;
    }

    /**
     * Despite the name, the id is matched against eventi.id_server, as getByLocalOrServerId maps
     * EVENTI; returns null when no row matches.
     */
    public Eventi getEventiById(long id)
    {
        Eventi eventi = null;

        // The cursor is closed here once the event is parsed or found missing.
        Cursor cursor = getByLocalOrServerId(Tipo.EVENTI, id);

        if (cursor != null)
        {
            if (cursor.getCount() > 0)
            {
                cursor.moveToFirst();
                eventi = parseObjectToEvent(cursor);
            }

            cursor.close();
        }

        return eventi;
    }

    /**
     * Looks up by the given event's getIdServer, not its local id.
     */
    public Eventi getEventiById(Eventi e)
    {
        Eventi eventi = null;

        Cursor cursor = getByLocalOrServerId(Tipo.EVENTI, e);

        if (cursor != null)
        {
            if (cursor.getCount() > 0)
            {
                cursor.moveToFirst();
                eventi = parseObjectToEvent(cursor);
            }

            cursor.close();

        }

        return eventi;
    }

    /**
     * Builds an Eventi from the cursor's current row; the caller positions the cursor. Both dates
     * are parsed with DATE_FORMAT inside one try, so a failure on the start date also leaves the
     * end date unset.
     */
    private Eventi parseObjectToEvent(Cursor cursor)
    {
        // A fresh formatter per call rather than the format field.
        DateFormat f = new SimpleDateFormat(DATE_FORMAT);

        String dataInizioEve = "";
        String dataFineEve = "";

        Eventi res = new Eventi();

        res.setId(cursor.getLong(cursor.getColumnIndexOrThrow(KEY_EVENTI_ID)));


        res.setNome(cursor.getString(cursor.getColumnIndexOrThrow(KEY_EVENTI_NOME)));

        try
        {
            dataInizioEve = cursor.getString(cursor.getColumnIndexOrThrow(KEY_EVENTI_DATA_INIZIO));
            dataFineEve = cursor.getString(cursor.getColumnIndexOrThrow(KEY_EVENTI_DATA_FINE));

            // An empty or differently formatted column throws ParseException; the catch logs it
            // and parsing continues with the logo and other columns.
            res.setDataInizio(f.parse(dataInizioEve));
            res.setDataFine(f.parse(dataFineEve));

        } catch (ParseException e)
        {
            Log.e("ERRORE CONVERSIONE DATA", e.getMessage());
        }

        // The logo column holds "" for events stored by addEventi without one.
        res.setLogoPath(cursor.getString(cursor.getColumnIndexOrThrow(KEY_EVENTI_LOGO_PATH)));
        res.setOrdine(cursor.getInt(cursor.getColumnIndexOrThrow(KEY_EVENTI_ORDINE)));
        res.setIdServer(cursor.getInt(cursor.getColumnIndexOrThrow(KEY_EVENTI_ID_SERVER)));

        return res;
    }


    /**
     * The id is matched against form.id_server; returns null when no row matches.
     */
    public Form getFormById(long id)
    {
        Cursor cursor = getByLocalOrServerId(Tipo.FORM, id);

        return parseObjectToForm(cursor);
    }

    public Form getFormById(Form f)
    {
        Cursor cursor = getByLocalOrServerId(Tipo.FORM, f);

        return parseObjectToForm(cursor);
    }

    /**
     * Reads the first row into a Form and closes the cursor in every case; a null or empty cursor
     * gives null.
     */
    private Form parseObjectToForm(Cursor cursor)
    {
        Form res = null;

        if (cursor != null && cursor.getCount() > 0)
        {
            res = new Form();
            cursor.moveToFirst();

            res.setId(cursor.getLong(cursor.getColumnIndexOrThrow(KEY_FORM_ID)));
            res.setOrdine(cursor.getInt(cursor.getColumnIndexOrThrow(KEY_FORM_ORDINE)));
            res.setIdServer(cursor.getInt(cursor.getColumnIndexOrThrow(KEY_FORM_ID_SERVER)));
            res.setIdEventiServer(
                    cursor.getInt(
                            cursor.getColumnIndexOrThrow(KEY_FORM_ID_EVENTI_SERVER_FK)));

        }

        // Closes the cursor on both paths, so callers must not reuse it.
        if (cursor != null) cursor.close();

        return res;
    }


    /**
     * Section lookup where the id is matched against sezioni_form.id_server.
     */
    public SezioniForm getSezioniFormById(long id)
    {
        Cursor cursor = getByLocalOrServerId(Tipo.SEZIONI, id);

        return parseObjectToSezioniForm(cursor);
    }

    public SezioniForm getSezioniFormById(SezioniForm s)
    {
        Cursor cursor = getByLocalOrServerId(Tipo.SEZIONI, s);

        return parseObjectToSezioniForm(cursor);
    }

    /**
     * Reads the first row into a SezioniForm, or null when the cursor is empty, then closes the
     * cursor; unlike parseObjectToForm it expects a non-null cursor.
     */
    private SezioniForm parseObjectToSezioniForm(Cursor cursor)
    {
        SezioniForm res = null;

        if (cursor.getCount() > 0)
        {
            res = new SezioniForm();
            cursor.moveToFirst();

            res.setId(cursor.getLong(cursor.getColumnIndexOrThrow(KEY_SEZIONI_ID)));
            res.setNome(cursor.getString(cursor.getColumnIndexOrThrow(KEY_SEZIONI_NOME)));
            res.setOrdine(cursor.getInt(cursor.getColumnIndexOrThrow(KEY_SEZIONI_ORDINE)));
            res.setIdServer(cursor.getInt(cursor.getColumnIndexOrThrow(KEY_SEZIONI_ID_SERVER)));
            res.setIdFormServer(
                    cursor.getInt(
                            cursor.getColumnIndexOrThrow(KEY_SEZIONI_ID_FORM_SERVER_FK)));

        }

        cursor.close();

        return res;
    }


    /**
     * Field lookup where the id is matched against campi.id_server.
     */
    public Campi getCampiById(long id)
    {
        Cursor cursor = getByLocalOrServerId(Tipo.CAMPI, id);

        return parseObjectToCampi(cursor);
    }

    public Campi getCampiById(Campi c)
    {
        Cursor cursor = getByLocalOrServerId(Tipo.CAMPI, c);

        return parseObjectToCampi(cursor);
    }

    /**
     * Reads the first row into a Campi, or null when empty, and closes the cursor; the cursor must
     * be non-null.
     */
    private Campi parseObjectToCampi(Cursor cursor)
    {
        Campi res = null;

        if (cursor.getCount() > 0)
        {
            res = new Campi();
            cursor.moveToFirst();

            res.setId(cursor.getLong(cursor.getColumnIndexOrThrow(KEY_CAMPI_ID)));
            res.setNome(cursor.getString(cursor.getColumnIndexOrThrow(KEY_CAMPI_NOME)));
            res.setLabel(cursor.getString(cursor.getColumnIndexOrThrow(KEY_CAMPI_LABEL)));
            res.setTipologia(cursor.getString(cursor.getColumnIndexOrThrow(KEY_CAMPI_TIPOLOGIA)));
            res.setTipoView(cursor.getString(cursor.getColumnIndexOrThrow(KEY_CAMPI_TIPO_VIEW)));
            // The three flags were stored as 1 or 0, so any non-zero value reads as true.
            res.setCampoTitolo(cursor.getInt(cursor.getColumnIndexOrThrow(KEY_CAMPI_CAMPO_TITOLO)) != 0);
            res.setCampoDescrizione(cursor.getInt(cursor.getColumnIndexOrThrow(KEY_CAMPI_CAMPO_DESCRIZIONE)) != 0);
            res.setObbligatorio(
                    cursor.getInt(
                            cursor.getColumnIndexOrThrow(KEY_CAMPI_OBBLIGATORIO)) != 0);
            res.setOrdine(cursor.getInt(cursor.getColumnIndexOrThrow(KEY_CAMPI_ORDINE)));
            res.setIdServer(cursor.getInt(cursor.getColumnIndexOrThrow(KEY_CAMPI_ID_SERVER)));
            res.setIdSezioniServer(
                    cursor.getInt(
                            cursor.getColumnIndexOrThrow(KEY_CAMPI_ID_SEZIONI_SERVER_FK)));

        }

        cursor.close();

        return res;
    }


    /**
     * Field value lookup where the id is matched against campi_valori.id_server.
     */
    public CampiValori getCampiValoriById(long id)
    {
        Cursor cursor = getByLocalOrServerId(Tipo.CAMPI_VALORI, id);

        return parseObjectToCampiValore(cursor);
    }

    public CampiValori getCampiValoriById(CampiValori c)
    {
        Cursor cursor = getByLocalOrServerId(Tipo.CAMPI_VALORI, c);

        return parseObjectToCampiValore(cursor);
    }

    /**
     * Reads the first row into a CampiValori, or null when empty, and closes the cursor.
     */
    private CampiValori parseObjectToCampiValore(Cursor cursor)
    {
        CampiValori res = null;

        if (cursor.getCount() > 0)
        {
            res = new CampiValori();
            cursor.moveToFirst();

            res.setId(cursor.getLong(cursor.getColumnIndexOrThrow(KEY_CAMPI_VALORI_ID)));
            res.setLabel(cursor.getString(cursor.getColumnIndexOrThrow(KEY_CAMPI_VALORI_LABEL)));
            res.setOrdine(cursor.getInt(cursor.getColumnIndexOrThrow(KEY_CAMPI_VALORI_ORDINE)));
            res.setIdServer(cursor.getInt(cursor.getColumnIndexOrThrow(KEY_CAMPI_VALORI_ID_SERVER)));
            res.setIdCampiServer(
                    cursor.getInt(
                            cursor.getColumnIndexOrThrow(KEY_CAMPI_VALORI_ID_CAMPI_SERVER_FK)));

        }

        cursor.close();

        return res;
    }


    /**
     * Field entry lookup where the id is matched against the local _id, as getByLocalOrServerId
     * maps CAMPI_CONTATTI.
     */
    public CampiContatto getCampiContattiById(long id)
    {
        Cursor cursor = getByLocalOrServerId(Tipo.CAMPI_CONTATTI, id);

        return parseObjectToCampiContatti(cursor);
    }

    public CampiContatto getCampiContattiById(CampiContatto c)
    {
        Cursor cursor = getByLocalOrServerId(Tipo.CAMPI_CONTATTI, c);

        return parseObjectToCampiContatti(cursor);
    }

    /**
     * Reads the first row into a CampiContatto, or null when empty, and closes the cursor.
     */
    private CampiContatto parseObjectToCampiContatti(Cursor cursor)
    {
        CampiContatto res = null;
        if (cursor.getCount() > 0)
        {
            res = new CampiContatto();
            cursor.moveToFirst();

            res.setId(cursor.getLong(cursor.getColumnIndexOrThrow(KEY_CAMPI_CONTATTI_ID)));
            res.setIdContatti(
                    cursor.getLong(
                            cursor.getColumnIndexOrThrow(KEY_CAMPI_CONTATTI_ID_CONTATTI_FK)));
            // Read with getLong without an isNull check, unlike getCampiContattiByIdContatto,
            // which maps NULL to -1.
            res.setIdCampiValori(
                    cursor.getLong(
                            cursor.getColumnIndexOrThrow(KEY_CAMPI_CONTATTI_ID_CAMPI_VALORI_FK)));

            res.setValore(cursor.getString(cursor.getColumnIndexOrThrow(KEY_CAMPI_CONTATTI_VALORE)));

            res.setOrdine(cursor.getInt(cursor.getColumnIndexOrThrow(KEY_CAMPI_CONTATTI_ORDINE)));

            res.setIdServer(
                    cursor.getInt(
                            cursor.getColumnIndexOrThrow(KEY_CAMPI_CONTATTI_ID_SERVER)));

            res.setIdCampiServer(
                    cursor.getInt(
                            cursor.getColumnIndexOrThrow(KEY_CAMPI_CONTATTI_ID_CAMPI_SERVER_FK)));

            res.setIdContattiServer(
                    cursor.getInt(
                            cursor.getColumnIndexOrThrow(KEY_CAMPI_CONTATTI_ID_CONTATTI_SERVER_FK)));

            res.setIdCampiValoriServer(
                    cursor.getInt(
                            cursor.getColumnIndexOrThrow(KEY_CAMPI_CONTATTI_ID_CAMPI_VALORI_SERVER_FK)));

        }

        cursor.close();

        return res;
    }


    /**
     * Contact lookup by local _id; the cursor is already on its first row from
     * getByLocalOrServerId, and it is closed here.
     */
    public Contatti getContattiById(long id)
    {
        Contatti res = null;
        Cursor cursor = getByLocalOrServerId(Tipo.CONTATTI, id);

        if (cursor != null && cursor.getCount() > 0)
        {
            res = parseObjectToContatti(cursor);
        }

        if (cursor != null) cursor.close();

        return res;
    }

    /**
     * Uses the contact's local id, not its server id.
     */
    public Contatti getContattiById(Contatti c)
    {
        Contatti res = null;
        Cursor cursor = getByLocalOrServerId(Tipo.CONTATTI, c);

        if (cursor != null && cursor.getCount() > 0)
        {
            res = parseObjectToContatti(cursor);
        }

        if (cursor != null) cursor.close();

        return res;
    }

    /**
     * Builds a Contatti from the cursor's current row without moving or closing it, so list
     * readers can call it once per row.
     */
    private Contatti parseObjectToContatti(Cursor cursor)
    {
        Contatti res = new Contatti();


        res.setId(cursor.getLong(cursor.getColumnIndexOrThrow(KEY_CONTATTI_ID)));

        // Stored as 1 or 0; any non-zero value counts as sent.
        long inviato = cursor.getLong(cursor.getColumnIndexOrThrow(KEY_CONTATTI_INVIATO));
        res.setInviato(inviato != 0);

        try
        {
            // The insertion date is parsed without a null check; a ParseException here skips both
            // later dates, while the ids after the try are still filled.
            res.setDataInserimento(
                    formatTimeStamp.parse(
                            cursor.getString(cursor.getColumnIndexOrThrow(KEY_CONTATTI_DATA_INSERIMENTO))));

            String columnDataMod = cursor.getString(cursor.getColumnIndexOrThrow(KEY_CONTATTI_DATA_MODIFICA));
            // NULL columns give a null date instead of a parse attempt; removal date follows the
            // same rule.
            res.setDataModifica(columnDataMod == null ? null : formatTimeStamp.parse(columnDataMod));

            columnDataMod = cursor.getString(cursor.getColumnIndexOrThrow(KEY_CONTATTI_DATA_RIMOZIONE));
            res.setDataRimozione(columnDataMod == null ? null : formatTimeStamp.parse(columnDataMod));


        } catch (ParseException e)
        {
            Log.e("ERRORE CONVERSIONE DATA", e.getMessage());
        }

        // Filled after the try so a bad date never loses the server ids.
        res.setIdServer(
                cursor.getInt(
                        cursor.getColumnIndexOrThrow(KEY_CONTATTI_ID_SERVER)));
        res.setIdFormServer(
                cursor.getInt(
                        cursor.getColumnIndexOrThrow(KEY_CONTATTI_ID_FORM_SERVER_FK)));

        return res;
    }


    /**
     * Reads the login row with _id 1, the id addCheck gets on an empty table; null when there is
     * none.
     */
    public Check getCheck()
    {
        Cursor cursor = getByLocalOrServerId(Tipo.CHECK, 1);

        return parseObjectToCheck(cursor);
    }

    /**
     * Reads the subscription row with the fixed key 1, or null when it is missing.
     */
    public Subscription getSubscription()
    {
        Cursor cursor = getByLocalOrServerId(Tipo.SUBSCRIPTION, 1);

        return parseObjectToSubscription(cursor);
    }

    /**
     * Maps the first row to a Subscription, or null for a null or empty cursor; the cursor is
     * closed whenever it is non-null.
     */
    private Subscription parseObjectToSubscription(Cursor cursor)
    {
        Subscription res = null;

        if (cursor != null)
        {
            if (cursor.getCount() > 0)
            {
                cursor.moveToFirst();
                res = new Subscription();

                res.setId(cursor.getLong(cursor.getColumnIndexOrThrow(KEY_SUBSCRIPTION_ID)));
                res.setFrequenza_sync(
                                        cursor.getLong(
                                                cursor.getColumnIndexOrThrow(KEY_SUBSCRIPTION_CHECK_FREQUENCE)));

                res.setLogo_path(
                        cursor.getString(
                                cursor.getColumnIndexOrThrow(KEY_SUBSCRIPTION_CLIENT_LOGO)));

                res.setColore_tema(
                        cursor.getString(
                                cursor.getColumnIndexOrThrow(KEY_SUBSCRIPTION_THEME_COLOR)));

                res.setScadenza(
                        cursor.getString(
                                cursor.getColumnIndexOrThrow(KEY_SUBSCRIPTION_EXPIRATION)));


            }

            cursor.close();
        }

        return res;
    }


    /**
     * Maps the first row to a Check, or null; an exception while reading is printed and null or a
     * part-filled object is returned, and the finally block closes the cursor in every case.
     */
    private Check parseObjectToCheck(Cursor cursor)
    {
        Check res = null;

        try
        {

            if (cursor != null && !cursor.isClosed() && cursor.getCount() > 0)
            {

                cursor.moveToFirst();
                res = new Check();

                // 1 valore sempre fisso
                res.setId(cursor.getLong(cursor.getColumnIndexOrThrow(KEY_CHECK_ID)));
                res.setUsername(cursor.getString(cursor.getColumnIndexOrThrow(KEY_CHECK_USERNAME)));
                res.setPassword(cursor.getString(cursor.getColumnIndexOrThrow(KEY_CHECK_PASSWORD)));
                res.setVersion(cursor.getString(cursor.getColumnIndexOrThrow(KEY_CHECK_VERSION)));
                res.setLastSyncString(cursor.getString(cursor.getColumnIndexOrThrow(KEY_CHECK_LAST_SYNC)));
                res.setLastCheckString(cursor.getString(cursor.getColumnIndexOrThrow(KEY_CHECK_LAST_CHECK)));

                // The finally block below calls close again; a second close on an Android cursor
                // has no further effect.
                cursor.close();

            }

        } catch (Exception e)
        {
            e.printStackTrace();

        } finally
        {
            if (cursor != null)
                cursor.close();
        }

        return res;
    }

    /**
     * Returns the forms of an event by the event's server id, in query order, or null if the query
     * threw.
     */
    public ArrayList<Form> getFormByIdEventoServer(long idEvento)
    {

        SQLiteDatabase db = this.getWritableDatabase();

        Cursor cursor = null;

        try
        {
            db.beginTransaction();

            cursor = db.rawQuery("SELECT * FROM " + TABLE_FORM + " WHERE "
                            + KEY_FORM_ID_EVENTI_SERVER_FK + " = " + idEvento,
                    null);


            // The loop below relies on this move; with no rows the cursor is already after the
            // last row and the list stays empty.
            cursor.moveToFirst();

            db.setTransactionSuccessful();
        }
        catch (Exception e)
        {

            Log.e("GET FORM BY EVENT ID", e.getMessage());

        }

        finally
        {
            db.endTransaction();
        }

        // null rather than an empty list when the query failed; callers such as
        // getContattiNonInviatiByEvent call size() on the result.
        ArrayList<Form> forms = null;
        if (cursor != null) {
            forms = new ArrayList<Form>(cursor.getCount());
            while (!cursor.isAfterLast()) {
                Form f = new Form();
                f.setId(cursor.getLong(cursor.getColumnIndexOrThrow(KEY_FORM_ID)));
                f.setOrdine(cursor.getInt(cursor.getColumnIndexOrThrow(KEY_FORM_ORDINE)));
                f.setIdServer(cursor.getInt(cursor.getColumnIndexOrThrow(KEY_FORM_ID_SERVER)));
                f.setIdEventiServer(cursor.getInt(cursor.getColumnIndexOrThrow(KEY_FORM_ID_EVENTI_SERVER_FK)));

                forms.add(f);
                cursor.moveToNext();
            }
            cursor.close();
        }
        return forms;
    }

    /**
     * Returns a form's sections by the form's server id, sorted by ordine ascending, or null if
     * the query threw.
     */
    public ArrayList<SezioniForm> getSezioniFormByIdFormServer(int idForm)
    {

        SQLiteDatabase db = this.getWritableDatabase();

        Cursor cursor = null;

        try
        {
            db.beginTransaction();

            // Sorting is done in SQL here, unlike getEventi which sorts in Java.
            cursor = db.rawQuery("SELECT * FROM " + TABLE_SEZIONI_FORM + " WHERE "
                            + KEY_SEZIONI_ID_FORM_SERVER_FK + " = " + idForm
                            + " ORDER BY " + KEY_SEZIONI_ORDINE + " ASC",
                    null);


            cursor.moveToFirst();

            db.setTransactionSuccessful();
        }
        catch (Exception e)
        {

            Log.e("GET SECTION BY FORM ID", e.getMessage());

        }

        finally
        {
            db.endTransaction();
        }

        ArrayList<SezioniForm> sezioniForms = null;
        if (cursor != null)
        {
            sezioniForms = new ArrayList<SezioniForm>(cursor.getCount());
            while (!cursor.isAfterLast()) {
                SezioniForm s = new SezioniForm();
                s.setId(cursor.getLong(cursor.getColumnIndexOrThrow(KEY_SEZIONI_ID)));
                s.setOrdine(cursor.getInt(cursor.getColumnIndexOrThrow(KEY_SEZIONI_ORDINE)));
                s.setNome(cursor.getString(cursor.getColumnIndexOrThrow(KEY_SEZIONI_NOME)));
                s.setIdServer(cursor.getInt(cursor.getColumnIndexOrThrow(KEY_SEZIONI_ID_SERVER)));
                s.setIdFormServer(cursor.getInt(cursor.getColumnIndexOrThrow(KEY_SEZIONI_ID_FORM_SERVER_FK)));

                sezioniForms.add(s);
                cursor.moveToNext();
            }
            cursor.close();
        }
        return sezioniForms;
    }

    /**
     * Returns a section's fields by the section's server id, sorted by ordine ascending, or null
     * if the query threw.
     */
    public ArrayList<Campi> getCampiByIdSezioneServer(int idSezione)
    {

        SQLiteDatabase db = this.getWritableDatabase();

        Cursor cursor = null;

        try
        {
            db.beginTransaction();

            // The section's server id is appended as a number into the WHERE clause.
            cursor = db.rawQuery("SELECT * FROM " + TABLE_CAMPI + " WHERE "
                            + KEY_CAMPI_ID_SEZIONI_SERVER_FK + " = " + idSezione
                            + " ORDER BY " + KEY_CAMPI_ORDINE + " ASC",
                    null);


            cursor.moveToFirst();

            db.setTransactionSuccessful();
        }
        catch (Exception e)
        {
            Log.e("FIELDS BY SECTION ID", e.getMessage());

        }

        finally
        {
            db.endTransaction();
        }

        ArrayList<Campi> campis = null;
        if (cursor != null)
        {
            campis = new ArrayList<Campi>(cursor.getCount());
            while (!cursor.isAfterLast()) {
                Campi c = new Campi();
                c.setId(cursor.getInt(cursor.getColumnIndexOrThrow(KEY_CAMPI_ID)));
                c.setOrdine(cursor.getInt(cursor.getColumnIndexOrThrow(KEY_CAMPI_ORDINE)));
                c.setNome(cursor.getString(cursor.getColumnIndexOrThrow(KEY_CAMPI_NOME)));
                c.setLabel(cursor.getString(cursor.getColumnIndexOrThrow(KEY_CAMPI_LABEL)));
                c.setTipologia(cursor.getString(cursor.getColumnIndexOrThrow(KEY_CAMPI_TIPOLOGIA)));
                c.setTipoView(cursor.getString(cursor.getColumnIndexOrThrow(KEY_CAMPI_TIPO_VIEW)));
                c.setCampoTitolo(cursor.getInt(cursor.getColumnIndexOrThrow(KEY_CAMPI_CAMPO_TITOLO)) != 0);
                c.setCampoDescrizione(cursor.getInt(cursor.getColumnIndexOrThrow(KEY_CAMPI_CAMPO_DESCRIZIONE)) != 0);
                c.setObbligatorio(cursor.getInt(cursor.getColumnIndexOrThrow(KEY_CAMPI_OBBLIGATORIO)) != 0);
                c.setIdServer(cursor.getInt(cursor.getColumnIndexOrThrow(KEY_CAMPI_ID_SERVER)));
                c.setIdSezioniServer(cursor.getInt(cursor.getColumnIndexOrThrow(KEY_CAMPI_ID_SEZIONI_SERVER_FK)));

                campis.add(c);
                cursor.moveToNext();
            }
            cursor.close();
        }
        return campis;
    }

    /**
     * Returns a field's values by the field's server id, sorted by ordine ascending, or null if
     * the query threw.
     */
    public ArrayList<CampiValori> getCampiValoriByCampoIdServer(int idCampo)
    {

        SQLiteDatabase db = this.getWritableDatabase();

        Cursor cursor = null;
        try
        {
            db.beginTransaction();

            cursor = db.rawQuery("SELECT * FROM " + TABLE_CAMPI_VALORI + " WHERE "
                            + KEY_CAMPI_VALORI_ID_CAMPI_SERVER_FK + " = " + idCampo
                            + " ORDER BY " + KEY_CAMPI_VALORI_ORDINE + " ASC",
                    null);


            cursor.moveToFirst();

            db.setTransactionSuccessful();

        } catch (Exception e)
        {
            Log.e("", e.getMessage());

        } finally
        {
            db.endTransaction();
        }

        ArrayList<CampiValori> campiValoris = null;
        if (cursor != null)
        {
            campiValoris = new ArrayList<CampiValori>(cursor.getCount());
            while (!cursor.isAfterLast())
            {
                CampiValori c = new CampiValori();
                c.setId(cursor.getLong(cursor.getColumnIndexOrThrow(KEY_CAMPI_VALORI_ID)));
                c.setLabel(cursor.getString(cursor.getColumnIndexOrThrow(KEY_CAMPI_VALORI_LABEL)));
                c.setOrdine(cursor.getInt(cursor.getColumnIndexOrThrow(KEY_CAMPI_VALORI_ORDINE)));
                c.setIdServer(cursor.getInt(cursor.getColumnIndexOrThrow(KEY_CAMPI_VALORI_ID_SERVER)));
                c.setIdCampiServer(cursor.getInt(cursor.getColumnIndexOrThrow(KEY_CAMPI_VALORI_ID_CAMPI_SERVER_FK)));

                campiValoris.add(c);
                cursor.moveToNext();
            }
            cursor.close();
        }
        return campiValoris;
    }

    /**
     * Returns a form's contacts by the form's server id, newest insertion first; read errors are
     * logged and the contacts read so far are returned.
     */
    public List<Contatti> getContattiByFormId(int idForm)
    {
        List<Contatti> contattis = new ArrayList<>();

        // datetime() parses the TIMESTAMP_FORMAT text; contacts with a NULL insertion date sort
        // last in DESC order, because SQLite treats NULL as the smallest value.
        String SELECT_EVENTI = "SELECT * FROM "
                                + TABLE_CONTATTI
                                + " WHERE "
                                + KEY_CONTATTI_ID_FORM_SERVER_FK
                                + " = " + idForm + " ORDER BY datetime("+ KEY_CONTATTI_DATA_INSERIMENTO + ") DESC";

        SQLiteDatabase db = this.getWritableDatabase();

        // Runs without a transaction, unlike the other list readers.
        Cursor cursor = db.rawQuery(SELECT_EVENTI, null);

        if (cursor != null)
        {
            try
            {
                cursor.moveToFirst();

                while (!cursor.isAfterLast())
                {
                    contattis.add(parseObjectToContatti(cursor));
                    cursor.moveToNext();

                }

            } catch (Exception e)
            {
                Log.e("GET CONTACT BY FORM ID", e.getMessage());

            } finally
            {
                cursor.close();
            }
        }

        return contattis;
    }

    /**
     * Returns a contact's field entries by the contact's local _id, or null if the query threw;
     * NULL value ids come back as -1, matching the negative-to-NULL rule used when inserting.
     */
    public ArrayList<CampiContatto> getCampiContattiByIdContatto(long idContatto)
    {

        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = null;
        try
        {
            db.beginTransaction();

            cursor = db.rawQuery("SELECT * FROM " + TABLE_CAMPI_CONTATTI + " WHERE "
                            + KEY_CAMPI_CONTATTI_ID_CONTATTI_FK + " = " + idContatto,
                    null);


            cursor.moveToFirst();

            db.setTransactionSuccessful();

        } catch (Exception e)
        {
            Log.e("", e.getMessage());

        } finally
        {
            db.endTransaction();
        }

        ArrayList<CampiContatto> campiContatti = null;
        if (cursor != null)
        {
            campiContatti = new ArrayList<CampiContatto>(cursor.getCount());
            while (!cursor.isAfterLast()) {
                CampiContatto c = new CampiContatto();
                c.setId(cursor.getLong(cursor.getColumnIndexOrThrow(KEY_CAMPI_CONTATTI_ID)));
                c.setIdContatti(
                        cursor.getLong(cursor.getColumnIndexOrThrow(KEY_CAMPI_CONTATTI_ID_CONTATTI_FK)));
                // isNull is tested first so a missing choice reads as -1 rather than 0; the server
                // value id below does the same.
                c.setIdCampiValori(
                        cursor.isNull(cursor.getColumnIndexOrThrow(KEY_CAMPI_CONTATTI_ID_CAMPI_VALORI_FK)) ? -1 :
                                cursor.getLong(cursor.getColumnIndexOrThrow(KEY_CAMPI_CONTATTI_ID_CAMPI_VALORI_FK)));

                c.setValore(cursor.getString(cursor.getColumnIndexOrThrow(KEY_CAMPI_CONTATTI_VALORE)));
                c.setOrdine(cursor.getInt(cursor.getColumnIndexOrThrow(KEY_CAMPI_CONTATTI_ORDINE)));
                c.setIdServer(cursor.getInt(cursor.getColumnIndexOrThrow(KEY_CAMPI_CONTATTI_ID_SERVER)));
                c.setIdCampiServer(cursor.getInt(cursor.getColumnIndexOrThrow(KEY_CAMPI_CONTATTI_ID_CAMPI_SERVER_FK)));
                c.setIdContattiServer(cursor.getInt(cursor.getColumnIndexOrThrow(KEY_CAMPI_CONTATTI_ID_CONTATTI_SERVER_FK)));
                c.setIdCampiValoriServer(
                        cursor.isNull(cursor.getColumnIndexOrThrow(KEY_CAMPI_CONTATTI_ID_CAMPI_VALORI_SERVER_FK)) ? -1 :
                                cursor.getInt(cursor.getColumnIndexOrThrow(KEY_CAMPI_CONTATTI_ID_CAMPI_VALORI_SERVER_FK)));

                campiContatti.add(c);
                cursor.moveToNext();
            }
            cursor.close();
        }
        return campiContatti;
    }

    /**
     * Same as getCampiContattiByIdContatto but filtered on the contact's server id,
     * id_contatti_server.
     */
    public ArrayList<CampiContatto> getCampiContattiByIdContattoServer(long idContattoServer)
    {
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = null;

        try
        {
            db.beginTransaction();

            cursor = db.rawQuery("SELECT * FROM " + TABLE_CAMPI_CONTATTI + " WHERE "
                            + KEY_CAMPI_CONTATTI_ID_CONTATTI_SERVER_FK + " = " + idContattoServer,
                    null);


            cursor.moveToFirst();

            db.setTransactionSuccessful();

        } catch (Exception e)
        {
            Log.e("", e.getMessage());

        } finally
        {
            db.endTransaction();
        }

        ArrayList<CampiContatto> campiContatti = null;
        if (cursor != null)
        {
            campiContatti = new ArrayList<CampiContatto>(cursor.getCount());
            while (!cursor.isAfterLast()) {
                CampiContatto c = new CampiContatto();
                c.setId(cursor.getLong(cursor.getColumnIndexOrThrow(KEY_CAMPI_CONTATTI_ID)));
                c.setIdContatti(
                        cursor.getLong(cursor.getColumnIndexOrThrow(KEY_CAMPI_CONTATTI_ID_CONTATTI_FK)));
                c.setIdCampiValori(
                        cursor.isNull(cursor.getColumnIndexOrThrow(KEY_CAMPI_CONTATTI_ID_CAMPI_VALORI_FK)) ? -1 :
                                cursor.getLong(cursor.getColumnIndexOrThrow(KEY_CAMPI_CONTATTI_ID_CAMPI_VALORI_FK)));

                c.setValore(cursor.getString(cursor.getColumnIndexOrThrow(KEY_CAMPI_CONTATTI_VALORE)));
                c.setOrdine(cursor.getInt(cursor.getColumnIndexOrThrow(KEY_CAMPI_CONTATTI_ORDINE)));
                c.setIdServer(cursor.getInt(cursor.getColumnIndexOrThrow(KEY_CAMPI_CONTATTI_ID_SERVER)));
                c.setIdCampiServer(cursor.getInt(cursor.getColumnIndexOrThrow(KEY_CAMPI_CONTATTI_ID_CAMPI_SERVER_FK)));
                c.setIdContattiServer(cursor.getInt(cursor.getColumnIndexOrThrow(KEY_CAMPI_CONTATTI_ID_CONTATTI_SERVER_FK)));
                c.setIdCampiValoriServer(
                        cursor.isNull(cursor.getColumnIndexOrThrow(KEY_CAMPI_CONTATTI_ID_CAMPI_VALORI_SERVER_FK)) ? -1 :
                                cursor.getInt(cursor.getColumnIndexOrThrow(KEY_CAMPI_CONTATTI_ID_CAMPI_VALORI_SERVER_FK)));

                campiContatti.add(c);
                cursor.moveToNext();
            }
            cursor.close();
        }
        return campiContatti;
    }

    /**
     * Returns just the valore strings a contact has for one field, matched by the field's server
     * id and the contact's local _id; null if the query threw.
     */
    public ArrayList<String> getCampiContattiValoreByIdCampoServerIdContatto(int idCampo, long idContatto)
    {

        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = null;
        try
        {
            db.beginTransaction();

            cursor = db.rawQuery("SELECT * FROM " + TABLE_CAMPI_CONTATTI
                            + " WHERE " + KEY_CAMPI_CONTATTI_ID_CAMPI_SERVER_FK
                            + " = " + idCampo
                            + " AND " + KEY_CAMPI_CONTATTI_ID_CONTATTI_FK
                            + " = " + idContatto,
                    null);


            cursor.moveToFirst();

            db.setTransactionSuccessful();

        } catch (Exception e)
        {
            Log.e("", e.getMessage());

        } finally
        {
            db.endTransaction();
        }

        ArrayList<String> valoris = null;
        if (cursor != null)
        {
            valoris = new ArrayList<String>(cursor.getCount());
            while (!cursor.isAfterLast())
            {
                valoris.add(cursor.getString(cursor.getColumnIndexOrThrow(KEY_CAMPI_CONTATTI_VALORE)));
                cursor.moveToNext();
            }
            cursor.close();
        }

        return valoris;
    }

    /**
     * Returns the full entries of one field for one contact, matched by field server id and
     * contact local id; null if the query threw.
     */
    public ArrayList<CampiContatto> getCampiContattiByIdCampoServerIdContatto(int idCampo, long idContatto)
    {
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = null;

        try
        {
            db.beginTransaction();

            cursor = db.rawQuery("SELECT * FROM " + TABLE_CAMPI_CONTATTI
                                    + " WHERE " + KEY_CAMPI_CONTATTI_ID_CAMPI_SERVER_FK
                                    + " = " + idCampo
                                    + " AND " + KEY_CAMPI_CONTATTI_ID_CONTATTI_FK
                                    + " = " + idContatto,
                            null);


            cursor.moveToFirst();

            db.setTransactionSuccessful();

        } catch (Exception e)
        {
            Log.e("", e.getMessage());

        } finally
        {
            db.endTransaction();
        }

        ArrayList<CampiContatto> campiContatti = null;
        if (cursor != null)
        {
            campiContatti = new ArrayList<CampiContatto>(cursor.getCount());
            while (!cursor.isAfterLast()) {
                CampiContatto c = new CampiContatto();
                c.setId(cursor.getLong(cursor.getColumnIndexOrThrow(KEY_CAMPI_CONTATTI_ID)));
                c.setIdContatti(
                        cursor.getLong(cursor.getColumnIndexOrThrow(KEY_CAMPI_CONTATTI_ID_CONTATTI_FK)));
                // Both value id columns are read directly here, without the -1 mapping used by
                // getCampiContattiByIdContatto.
                c.setIdCampiValori(
                        cursor.getLong(cursor.getColumnIndexOrThrow(KEY_CAMPI_CONTATTI_ID_CAMPI_VALORI_FK)));

                c.setValore(cursor.getString(cursor.getColumnIndexOrThrow(KEY_CAMPI_CONTATTI_VALORE)));
                c.setOrdine(cursor.getInt(cursor.getColumnIndexOrThrow(KEY_CAMPI_CONTATTI_ORDINE)));
                c.setIdServer(cursor.getInt(cursor.getColumnIndexOrThrow(KEY_CAMPI_CONTATTI_ID_SERVER)));
                c.setIdCampiServer(cursor.getInt(cursor.getColumnIndexOrThrow(KEY_CAMPI_CONTATTI_ID_CAMPI_SERVER_FK)));
                c.setIdContattiServer(cursor.getInt(cursor.getColumnIndexOrThrow(KEY_CAMPI_CONTATTI_ID_CONTATTI_SERVER_FK)));
                c.setIdCampiValoriServer(cursor.getInt(cursor.getColumnIndexOrThrow(KEY_CAMPI_CONTATTI_ID_CAMPI_VALORI_SERVER_FK)));

                campiContatti.add(c);
                cursor.moveToNext();
            }
            cursor.close();
        }

        return campiContatti;
    }

    /**
     * Returns the server ids of the fields of a form flagged as title fields; all flagged fields
     * are queried, then each is kept only if its section belongs to idForm.
     */
    public ArrayList<Integer> getCampiTitoloIdServer(int idForm)
    {

        SQLiteDatabase db = this.getWritableDatabase();

        Cursor cursor = null;
        try
        {
            db.beginTransaction();

            // No form filter in SQL, since campi has no form column; the form is found through the
            // section in the loop.
            cursor = db.rawQuery("SELECT * FROM " + TABLE_CAMPI + " WHERE "
                            + KEY_CAMPI_CAMPO_TITOLO + " = 1",
                    null);


            cursor.moveToFirst();

            db.setTransactionSuccessful();

        } catch (Exception e)
        {
            Log.e("GET CAMPI TITOLO ID", e.getMessage());

        } finally
        {
            db.endTransaction();
        }

        ArrayList<Integer> idCampi = null;
        if (cursor != null)
        {
            idCampi = new ArrayList<Integer>(cursor.getCount());
            while (!cursor.isAfterLast())
            {
                int idSezione = cursor.getInt(cursor.getColumnIndexOrThrow(KEY_CAMPI_ID_SEZIONI_SERVER_FK));

                // One extra query per flagged field; e.g. with flagged fields in section 4 (form
                // 10) and section 6 (form 11), idForm 10 keeps only the field of section 4.
                SezioniForm s = getSezioniFormByIdServer(idSezione);

                int idForm2 = s.getIdFormServer();

                if (idForm2 == idForm)
                    idCampi.add(cursor.getInt(cursor.getColumnIndexOrThrow(KEY_CAMPI_ID_SERVER)));

                cursor.moveToNext();
            }
            cursor.close();

        }
        return idCampi;
    }

    /**
     * Same as getCampiTitoloIdServer but for fields whose campo_descrizione flag is 1.
     */
    public ArrayList<Integer> getCampiDescrizioneIdServer(int idForm)
    {
        SQLiteDatabase db = this.getWritableDatabase();

        Cursor cursor = null;
        try
        {
            db.beginTransaction();

            cursor = db.rawQuery("SELECT * FROM " + TABLE_CAMPI + " WHERE "
                            + KEY_CAMPI_CAMPO_DESCRIZIONE + " = 1",
                    null);


            cursor.moveToFirst();

            db.setTransactionSuccessful();

        } catch (Exception e)
        {
            Log.e("GET CAMPI TITOLO ID", e.getMessage());

        } finally
        {
            db.endTransaction();
        }

        ArrayList<Integer> idCampi = null;
        if (cursor != null)
        {
            idCampi = new ArrayList<Integer>(cursor.getCount());
            while (!cursor.isAfterLast())
            {
                int idSezione = cursor.getInt(cursor.getColumnIndexOrThrow(KEY_CAMPI_ID_SEZIONI_SERVER_FK));

                SezioniForm s = getSezioniFormByIdServer(idSezione);

                int idForm2 = s.getIdFormServer();

                if (idForm2 == idForm)
                    idCampi.add(cursor.getInt(cursor.getColumnIndexOrThrow(KEY_CAMPI_ID_SERVER)));

                cursor.moveToNext();
            }
            cursor.close();

        }
        return idCampi;
    }

    /**
     * Returns the contacts of all forms of an event, by the event's server id, that are not yet
     * marked sent; an event with no forms gives an empty list without a contacts query.
     */
    public List<Contatti> getContattiNonInviatiByEvent(long idEvent)
    {
        SQLiteDatabase db = this.getWritableDatabase();

        List<Contatti> contattis = new ArrayList<>();

        // Forms are fetched by the event's server id; their server ids feed the OR list below.
        List<Form> forms = getFormByIdEventoServer(idEvent);

        if (forms.size() > 0)
        {
            StringBuilder query = new StringBuilder();

            // The statement is assembled as text; with forms 7 and 9 it becomes "SELECT * FROM
            // contatti WHERE inviato = 0 AND (id_form_server = 7 OR id_form_server = 9)".
            query.append("SELECT * FROM ")
                    .append(TABLE_CONTATTI)
                    .append(" WHERE ")
                    .append(KEY_CONTATTI_INVIATO)
                    .append(" = 0 AND (");

            for (Form f : forms)
            {
                query.append(KEY_CONTATTI_ID_FORM_SERVER_FK)
                        .append(" = ")
                        .append(f.getIdServer());

                // " OR " goes between terms but not after the last one, so the parenthesis closes
                // cleanly.
                if (forms.indexOf(f) != forms.size() -1)
                    query.append(" OR ");

            }

            query.append(")");

            // try-with-resources closes the cursor even when parsing a row throws.
            try (Cursor cursor = db.rawQuery(query.toString(), null))
            {

                cursor.moveToFirst();

                while (!cursor.isAfterLast())
                {
                    contattis.add(parseObjectToContatti(cursor));
                    cursor.moveToNext();

                }

            } catch (Exception e)
            {
                Log.e("CONTATTI NON INVIATI", e.getMessage());

            }
        }

        return contattis;
    }

    /**
     * Returns all field entries of a contact by its local _id, or null when the query threw; the
     * query does not look at the contact's inviato flag.
     */
    public ArrayList<CampiContatto> getUnsentContactsFieldsByContactId(long contactId)
    {
        ArrayList<CampiContatto> campiContatti = null;
        Cursor cursor = getUnsentContactsFieldsCursor(contactId);

        if (cursor != null)
        {
            cursor.moveToFirst();

            campiContatti = new ArrayList<>(cursor.getCount());

            while (!cursor.isAfterLast())
            {
                CampiContatto c = new CampiContatto();
                c.setId(cursor.getLong(cursor.getColumnIndexOrThrow(KEY_CAMPI_CONTATTI_ID)));
                c.setIdContatti(
                        cursor.getLong(cursor.getColumnIndexOrThrow(KEY_CAMPI_CONTATTI_ID_CONTATTI_FK)));
                // Read with getLong directly, so a NULL value id comes back as 0 instead of -1.
                c.setIdCampiValori(
                        cursor.getLong(cursor.getColumnIndexOrThrow(KEY_CAMPI_CONTATTI_ID_CAMPI_VALORI_FK)));
                c.setOrdine(cursor.getInt(cursor.getColumnIndexOrThrow(KEY_CAMPI_CONTATTI_ORDINE)));
                c.setValore(cursor.getString(cursor.getColumnIndexOrThrow(KEY_CAMPI_CONTATTI_VALORE)));
                c.setIdServer(cursor.getInt(cursor.getColumnIndexOrThrow(KEY_CAMPI_CONTATTI_ID_SERVER)));
                c.setIdContattiServer(cursor.getInt(cursor.getColumnIndexOrThrow(KEY_CAMPI_CONTATTI_ID_CONTATTI_SERVER_FK)));
                c.setIdCampiServer(cursor.getInt(cursor.getColumnIndexOrThrow(KEY_CAMPI_CONTATTI_ID_CAMPI_SERVER_FK)));
                c.setIdCampiValoriServer(cursor.getInt(cursor.getColumnIndexOrThrow(KEY_CAMPI_CONTATTI_ID_CAMPI_VALORI_SERVER_FK)));

                campiContatti.add(c);
                cursor.moveToNext();
            }

            cursor.close();
        }

        return campiContatti;
    }

    /**
     * Returns an open cursor over a contact's field entries already on its first row; the caller
     * closes it.
     */
    private Cursor getUnsentContactsFieldsCursor(long contactId)
    {
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = null;

        try
        {
            db.beginTransaction();

            cursor = db.rawQuery("SELECT * FROM " + TABLE_CAMPI_CONTATTI
                                    + " WHERE " + KEY_CAMPI_CONTATTI_ID_CONTATTI_FK
                                    + " = " + contactId,
                                null);


            cursor.moveToFirst();

            db.setTransactionSuccessful();

        } catch (Exception e)
        {
            Log.e("C_CONT NON INVIATI", e.getMessage());

        } finally
        {
            db.endTransaction();
        }

        return cursor;
    }

    /**
     * Opens a cursor over at most one row whose id_server equals id, without moving it; callers
     * move to the first row and close it. Only the seven types with an id_server column have a
     * case.
     */
    private Cursor getByIdServer(Tipo type, int id)
    {
        SQLiteDatabase db = this.getWritableDatabase();

        String selectAllStatement = "SELECT * FROM ";
        String tableName = "";
        // Works for every mapped table because each of their id_server constants is the same
        // column name.
        String whereClause = " WHERE id_server = ";

        switch (type) {
            case EVENTI:
                tableName = TABLE_EVENTI;
                break;
            case FORM:
                tableName = TABLE_FORM;
                break;
            case SEZIONI:
                tableName = TABLE_SEZIONI_FORM;
                break;
            case CAMPI:
                tableName = TABLE_CAMPI;
                break;
            case CAMPI_VALORI:
                tableName = TABLE_CAMPI_VALORI;
                break;
            case CAMPI_CONTATTI:
                tableName = TABLE_CAMPI_CONTATTI;
                break;
            case CONTATTI:
                tableName = TABLE_CONTATTI;
                break;
        }

        Cursor cursor = null;

        try
        {
            db.beginTransaction();

            // e.g. Tipo.CONTATTI with 5 runs "SELECT * FROM contatti WHERE id_server = 5 LIMIT 1";
            // LIMIT 1 matters for contatti and campi_contatti, whose id_server is not unique.
            cursor = db.rawQuery(selectAllStatement
                                + tableName
                                + whereClause
                                + id
                                + " LIMIT 1"
                                , null);

            db.setTransactionSuccessful();

        } catch (Exception e)
        {
            Log.e("GET BY ID SERVER", e.getMessage());

        } finally
        {
            db.endTransaction();
        }

        return cursor;
    }

    /**
     * Finds an event by server id, moving the cursor itself and closing it; null when not found.
     */
    public Eventi getEventiByIdServer(int id)
    {
        Eventi e = null;

        Cursor cursor = getByIdServer(Tipo.EVENTI, id);

        if (cursor != null)
        {
            if (cursor.getCount() > 0)
            {
                cursor.moveToFirst();
                e = parseObjectToEvent(cursor);

            }

            cursor.close();
        }

        return e;
    }

    /**
     * Looks up by the event's server id.
     */
    public Eventi getEventiByIdServer(Eventi e)
    {
        return getEventiByIdServer(e.getIdServer());
    }

    /**
     * Form by server id; parseObjectToForm moves to the first row and closes the cursor.
     */
    public Form getFormByIdServer(int id)
    {
        Cursor cursor = getByIdServer(Tipo.FORM, id);

        return parseObjectToForm(cursor);
    }
    
    /**
     * true when a form with this server id is stored; the cursor is closed by parseObjectToForm.
     */
    public boolean isFormSavedByIdServer(int id)
    {
        Cursor cursor = getByIdServer(Tipo.FORM, id);

        return parseObjectToForm(cursor) != null;
    }

    public Form getFormByIdServer(Form f)
    {
        return getFormByIdServer(f.getIdServer());
    }

    /**
     * Section by server id; getCampiTitoloIdServer and getCampiDescrizioneIdServer use it to find
     * a field's form.
     */
    private SezioniForm getSezioniFormByIdServer(int id)
    {
        Cursor cursor = getByIdServer(Tipo.SEZIONI, id);

        return parseObjectToSezioniForm(cursor);
    }

    public SezioniForm getSezioniFormByIdServer(SezioniForm s)
    {
        return getSezioniFormByIdServer(s.getIdServer());
    }

    /**
     * Field by server id; the parser moves and closes the cursor.
     */
    public Campi getCampiByIdServer(int id)
    {
        Cursor cursor = getByIdServer(Tipo.CAMPI, id);

        return parseObjectToCampi(cursor);
    }

    public Campi getCampiByIdServer(Campi c)
    {
        return getCampiByIdServer(c.getIdServer());
    }

    /**
     * Field value by its own server id.
     */
    private CampiValori getCampiValoriByIdServer(int id)
    {
        Cursor cursor = getByIdServer(Tipo.CAMPI_VALORI, id);

        return parseObjectToCampiValore(cursor);
    }

    public CampiValori getCampiValoreByIdServer(CampiValori c)
    {
        return getCampiValoriByIdServer(c.getIdServer());
    }

    /**
     * First field entry with this server id; addCampiContatti(CampiContatto) uses it to decide
     * between update and insert.
     */
    private CampiContatto getCampiContattiByIdServer(int id)
    {
        Cursor cursor = getByIdServer(Tipo.CAMPI_CONTATTI, id);

        return parseObjectToCampiContatti(cursor);
    }

    public CampiContatto getCampiContattiByIdServer(CampiContatto c)
    {
        return getCampiContattiByIdServer(c.getIdServer());
    }

    /**
     * First contact with this server id, or null; addContatti and deleteContattiByIdServer use it
     * to find the local row.
     */
    public Contatti getContattiByIdServer(int id)
    {
        Contatti contatti = null;
        Cursor cursor = getByIdServer(Tipo.CONTATTI, id);

        if (cursor != null && cursor.getCount() > 0)
        {

            cursor.moveToFirst();

            contatti = parseObjectToContatti(cursor);

        }

        if (cursor != null) cursor.close();

        return contatti;
    }

    /**
     * Looks up by the contact's server id, not its local id.
     */
    public Contatti getContattiByIdServer(Contatti c)
    {
        return getContattiByIdServer(c.getIdServer());
    }
}
