package com.veltario.oxford3000.database;

import android.content.Context;
import android.content.res.Resources;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Build;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Opens a prebuilt database shipped in assets. onCreate is empty because the tables come from that
 * file.
 */
public class WordDatabaseHelper extends SQLiteOpenHelper {

    // path to the app's databases directory
    private static String dbPath = "";

    // array of supported languages
    private static ArrayList<String> supportedLanguages = new ArrayList<String>(Arrays.asList("ru", "uk", "ar",
            "ja", "hi", "fa", "ko", "zh", "th", "vi", "fr", "es", "pt", "de", "it", "tr", "pl", "ms", "fil", "in",
            "sv", "nb", "fi", "da", "el", "cs", "hr", "ro", "nl"));

    private final Context context;



    private SQLiteDatabase database;
    private boolean upgraded = false;

    // constructor
    public WordDatabaseHelper(Context context, String databaseName, int dbVersion) {
        // Passing null uses the default cursor factory.
        super(context, databaseName, null, dbVersion);

        // path to apps database location
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            // On API 17 and above the data directory comes from ApplicationInfo. Older builds
            // build the path from the package name.
            dbPath = context.getApplicationInfo().dataDir + "/databases/";
        } else {
            dbPath = "/data/data/" + context.getPackageName() + "/databases/";
        }

        // context and dbPath must both be set before copyIfMissing, because copyFromAssets uses
        // them.
        this.context = context;
        // copy db if not available
        copyIfMissing(databaseName);
        // First time instantiation
        getReadableDatabase();
    }

    // checks if the db file exists in the databases directory
    private boolean fileExists(String dbName) {
        File dbFile = new File(dbPath + dbName);
        return dbFile.exists();
    }

    // copies database from /assets to databases
    private synchronized void copyIfMissing(String dbName) {
        // The copy happens only when no file exists, so an existing database on the device is
        // never overwritten.
        if (!fileExists(dbName)) {
            // this will create an empty database
            getReadableDatabase();
            // Opening first creates the databases directory and file, so the FileOutputStream
            // below has a path to write to. Closing releases the file before it is overwritten.
            close();
            try {
                // copy database from assets
                copyFromAssets(dbName);
            } catch (IOException e) {
                // A missing asset also ends up here. The resulting Error is unchecked and
                // propagates out of the constructor.
                throw new Error("ErrorCopyingDataBase");
            }
        }
    }

    // copy database from assets to databases folder
    private void copyFromAssets(String dbName) throws IOException {
        // The asset must have exactly the same name as the database file.
        InputStream mInput = context.getAssets().open(dbName);
        OutputStream mOutput = new FileOutputStream(dbPath + dbName);
        byte[] mBuffer = new byte[1024];
        int length;
        // read returns -1 at end of stream, so the loop copies in chunks of up to 1024 bytes until
        // then.
        while ((length = mInput.read(mBuffer)) > 0) {
            mOutput.write(mBuffer, 0, length);
        }
        mOutput.flush();
        mOutput.close();
        mInput.close();
    }

    // build database name
    public static String wordsDbName (String suffix) {
        // For example, "ru" gives "oxford_wordsru.db".
        return ("oxford_words" + suffix + ".db");
    }

    // build database name
    public static String progressDbName (String suffix) {
        // For example, "ru" gives "oxford_words_progressru.db".
        return ("oxford_words_progress" + suffix + ".db");
    }

    //close
    @Override
    public synchronized void close() {
        if (database != null)
            database.close();
        super.close();
    }

    // from helper class
    @Override
    public void onCreate(SQLiteDatabase db) {

    }

    // marks the database as upgraded when the version increases
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        // This runs only when the stored version is lower. The flag is set here and never cleared.
        if(newVersion > oldVersion)
            upgraded = true;

    }

    // system language and supported language check.

    private static boolean checkSystemLanguage() {
        boolean isSupportedLanguage = false;

        // if supported in system language return true, otherwise false.
        String currentLanguage = Resources.getSystem().getConfiguration().locale.getLanguage();

        for (String language : supportedLanguages) {
            if (currentLanguage.equals(language)) {
                isSupportedLanguage = true;
                break;
            }
        }

        return isSupportedLanguage;
    }

    public static boolean isSystemLanguageSupported() {
        return checkSystemLanguage();
    }
}
