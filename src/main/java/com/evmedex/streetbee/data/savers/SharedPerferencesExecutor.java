/*
 * Keeps one Gson-serialized object per key, in a file named data<key>.sbd in the app directory.
 * save first checks free space, then overwrites the file. retreive parses the file back and
 * returns null when it is missing or unreadable.
 */
package com.evmedex.streetbee.data.savers;

import android.app.Activity;
import android.content.Context;

import com.google.gson.Gson;
import com.evmedex.streetbee.StreetBeeApplication;
import com.evmedex.streetbee.utils.IOUtil;
import com.evmedex.streetbee.utils.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;

public class SharedPerferencesExecutor<T> {

    private Context context;

    public SharedPerferencesExecutor(Context context) {
        this.context = context;
    }

    public void save(String key, T sharedPerferencesEntry) {

        Gson gson = new Gson();
        String json = gson.toJson(sharedPerferencesEntry);

        if (context instanceof Activity) {
            // json.length() * 3 bounds the UTF-8 size, since each Java char takes at most 3 bytes;
            // 1000 chars require 3000 bytes free. If the check fails, nothing is written.
            if (!IOUtil.isAvialableSpaceMessage(json.length() * 3, (Activity) context)) {
                return;
            }
        }else{
            // Without an Activity, the current start activity is used for the check when it is not
            // finishing, and the plain space check must pass too.
            if (context.getApplicationContext() instanceof StreetBeeApplication) {
                Activity act = ((StreetBeeApplication) context.getApplicationContext()).getCurrentStartActivity();
                if (!act.isFinishing() && !IOUtil.isAvialableSpaceMessage(json.length() * 3, act)) {
                    return;
                }
            }
            if(! IOUtil.isAvailableSpace(json.length() * 3)){
               return;
            }
        }
        
    	String data_path = Utils.getAppDir() + "data";
    	
    	// No separator is added, so key "TaskCashe" gives <appDir>dataTaskCashe.sbd.
    	String fullPath = data_path + key + ".sbd";
        File newFile = new File(fullPath);

        // The old file is removed first, so a failed write leaves no stale data behind.
        if (newFile.exists()) {
            newFile.delete();
        }
       
        OutputStreamWriter myOutWriter = null;
        try {

            OutputStream fOut = new FileOutputStream(newFile);
            myOutWriter = new OutputStreamWriter(fOut, "UTF-8");

            myOutWriter.write(json);

            myOutWriter.flush();
            myOutWriter.close();

        } catch (IOException e) {
            e.printStackTrace();
            // A failed write or flush still closes the file.
            if (myOutWriter != null) {
                try {
                    myOutWriter.close();
                } catch (IOException closeError) {
                    closeError.printStackTrace();
                }
            }
        }

    }

    /**
     * Returns null when the file does not exist or any exception occurs while parsing. The reader
     * is closed in every case.
     */
    public T retreive(String key, Class<T> clazz) {

        T out = null;
        
        String data_path = Utils.getAppDir() + "data";
       
        String fullPath = data_path + key + ".sbd";

        File newFile = new File(fullPath);

        if (newFile.exists()) {
            FileReader myInReader = null;
            try {


                myInReader = new FileReader(newFile);
                Gson gson = new Gson();
                out = gson.fromJson(myInReader, clazz);

            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                try {
                    if (myInReader != null)
                        myInReader.close();
                } catch (IOException e) {
                }
            }

        }

        return out;
    }

}
