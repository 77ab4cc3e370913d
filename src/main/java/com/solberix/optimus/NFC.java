package com.solberix.optimus;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.Ndef;
import android.nfc.tech.NfcA;
import android.os.AsyncTask;
import android.util.Log;

import com.solberix.optimus.controllers.log.Logg;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;

/**
 * Wraps the NFC adapter for one activity. nfcSerial holds the hex ID of the last tag handled by
 * readTag and is reset to "" on every call.
 */
public class NFC {
    private Context mContext; //Referencia al contexto del activity original NFC
    private Activity mActivity; //Referencia al activity original NFC
    public NfcAdapter mNfcAdapter; //Adaptador del NFC
    public static final String MIME_TEXT_PLAIN = "text/plain";
    public static final String TAG = "NXP - Mifare Classic: 1k"; //NFC reader tag
    public String nfcSerial = "";

    public NFC(Context context, Activity activity)
    {
        this.mContext = context;
        this.mActivity = activity;
    }

    //Soporte de NFC
    public boolean nfcSupport()
    {
        boolean bResult = true;
        // This refreshes mNfcAdapter, which setupForegroundDispatch and stopForegroundDispatch
        // read. Until this or nfcEnabled runs, both of them do nothing.
        mNfcAdapter = NfcAdapter.getDefaultAdapter(mContext);
        if (mNfcAdapter == null) bResult = false;

        return bResult;
    }

    public boolean nfcEnabled() {
        // Precondition: nfcSupport() has returned true, because the adapter is dereferenced here
        // without a check.
        mNfcAdapter = NfcAdapter.getDefaultAdapter(mContext);

        if (!mNfcAdapter.isEnabled()) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * @brief setupForegroundDispatch -> Prepara NFC
     */
    public void setupForegroundDispatch() {

        Intent intent = new Intent(mContext, mActivity.getClass());
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP); //Con este flag se indica que el Activity principal sea soporte para NFC, si no lo tine se debe crear con esta config y el intent llega al crearse el activity

        //Le indico que el intent es mutable
        Logg.info("Lanzo el intent para NFC con el flag en mutable.","NFC");
        // The system has to write EXTRA_TAG and EXTRA_ID into this intent when a tag is seen. An
        // immutable PendingIntent would reach the activity without them.
        PendingIntent pendingIntent = PendingIntent.getActivity(mContext, 0, intent, PendingIntent.FLAG_MUTABLE); //PendingIntent es similar a un INTENT que informa donde comenzar a llamar otro Intent. En este caso informa que se lanze nuevamente mActivity con el intent en flag single_top si es necesario

        IntentFilter[] filters = new IntentFilter[2];

        filters[0] = new IntentFilter();
        filters[0].addAction(NfcAdapter.ACTION_TECH_DISCOVERED); //A filter for potencial NFC action TECH
        filters[1] = new IntentFilter();
        filters[1].addAction(NfcAdapter.ACTION_TAG_DISCOVERED); //A filter for potencial NFC action TAG

        try {
            // Only the TECH filter gets a data type; the TAG filter matches on action alone. If
            // this throws, the filter keeps no type and dispatch is still enabled below.
            filters[0].addDataType("*/*"); //Adds a new supported data type (mine type).
        } catch (IntentFilter.MalformedMimeTypeException e) {
            Log.e(TAG, "setupForegroundDispatch: " + e.getMessage());
        }

        // Limits TECH_DISCOVERED matches to tags that expose NfcA.
        String[][] techList = new String[][]{{NfcA.class.getName()}}; //NFC technology tipes, in this case NFC-A

        // The adapter is null on devices without NFC or when neither nfcSupport nor nfcEnabled has
        // run. In that case nothing is registered.
        if(mNfcAdapter != null) {

            Logg.info("NFC Adapter not null.","NFC");
            mNfcAdapter.enableForegroundDispatch(mActivity, pendingIntent, filters, techList);
        } else {

            Logg.info("NFC Adapter is NULL.","NFC");
        }
    }

    public void stopForegroundDispatch() {

        if(mNfcAdapter != null) { //Disables the foreground NFC scanning mode for mActivity

            Logg.info("NFC adapter distinto de NULL llama a disableForegroundDispatch","NFC");
            // Must be called while the activity is still resumed (for example from onPause),
            // pairing every enableForegroundDispatch.
            mNfcAdapter.disableForegroundDispatch(mActivity);
        } else {

            Logg.info("NFC adapter es NULL","NFC");
        }
    }

    private String ByteArrayToHexString(byte [] inarray)
    {
        int i, j, in;
        String[] hex = {"0","1","2","3","4","5","6","7","8","9","A","B","C","D","E","F"};
        String out= "";

        // The & 0xff keeps negative bytes in the range 0..255. For example (byte)0xA1 is -95,
        // becomes 161, and prints as "A1", so {0x04, 0xA1} gives "04A1". An empty array gives "".
        for(j = 0 ; j < inarray.length ; ++j)
        {
            in = inarray[j] & 0xff;
            i = (in >> 4) & 0x0f;
            out += hex[i];
            i = in & 0x0f;
            out += hex[i];
        }
        return out;
    }

    /**
     * @param intent Obtiene el intent resultante cuando se detecta tag NFC
     * @return boolean true si el intent trae una acción, false si no la trae.
     */
    public boolean readTag(Intent intent) {

        Logg.info("NFC TAG reading...","Optimus");
        String action = intent.getAction();
        // The result only tells whether the intent carried an action, not whether a tag serial was
        // read.
        boolean hasAction = (action != null);
        Logg.info("NFC action from NFC: "+action,"Optimus");

        nfcSerial = "";

        if (NfcAdapter.ACTION_TECH_DISCOVERED.equals(action) || NfcAdapter.ACTION_NDEF_DISCOVERED.equals(action) || NfcAdapter.ACTION_TAG_DISCOVERED.equals(action)) {

            Logg.info("NFC TAG DISCOVERED","Optimus");

            Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG); //Intent obtenido que viene thodo el informe NFC
            byte[] serialNumber = intent.getByteArrayExtra(NfcAdapter.EXTRA_ID); //Get the serial tag
            nfcSerial = ByteArrayToHexString(serialNumber);

            Logg.info("NFC technologies support: "+tag.toString(),"Optimus");
            Logg.info("NFC Tag Serial: "+nfcSerial,"Optimus");
        }
        return hasAction;
    }

    /**
     * Returns the text of the first NFC Forum Text record in the tag's NDEF message, or null when
     * the tag has no NDEF support or no such record.
     */
    private class NdefReaderTask extends AsyncTask<Tag, Void, String> {

        @Override
        protected String doInBackground(Tag... params) {
            Tag tag = params[0];

            Ndef ndef = Ndef.get(tag); //Extract the tag NDEF
            if (ndef == null) {
                // NDEF is not supported by this Tag.
                return null;
            }

            // This is the message read when the tag was discovered, so no I/O with the tag happens
            // here.
            NdefMessage ndefMessage = ndef.getCachedNdefMessage();
            if (ndefMessage == null) {
                // The tag supports NDEF but holds no message yet.
                return null;
            }

            NdefRecord[] records = ndefMessage.getRecords();
            for (NdefRecord ndefRecord : records) {
                if (ndefRecord.getTnf() == NdefRecord.TNF_WELL_KNOWN && Arrays.equals(ndefRecord.getType(), NdefRecord.RTD_TEXT)) {
                    try {
                        return readText(ndefRecord);
                    } catch (UnsupportedEncodingException e) {
                        Log.e(TAG, "Unsupported Encoding", e);
                    }
                }
            }

            return null;
        }

        private String readText(NdefRecord record) throws UnsupportedEncodingException {

            // payload[0] is the status byte: bit 7 selects UTF-16 over UTF-8, and bits 0-5 give
            // the language code length. For example, status 0x02 followed by "en" means the text
            // starts at index 3 and runs to the end.
            byte[] payload = record.getPayload();

            // Get the Text Encoding
            String textEncoding = ((payload[0] & 128) == 0) ? "UTF-8" : "UTF-16";

            // Get the Language Code
                int languageCodeLength = payload[0] & 0x3F;

            // e.g. "en"

            // Get the Text
            return new String(payload, languageCodeLength + 1, payload.length - languageCodeLength - 1, textEncoding);
        }

        @Override
        protected void onPostExecute(String result) {
            // A null result means no text was found, so nothing is logged.
            if (result != null) {

                Logg.info("NFC readed: "+result,"NFC");
            }
        }
    }
}
