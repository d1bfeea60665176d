package com.cmcm.picks.down.db;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Base for data models; subclasses report their kind through mModelType and may be serialized with
 * the stream methods.
 */
public abstract class IDBModel {

    /* Define the Type Of Model */
    public enum ModelType {
        Model_DownloadApk,  /* Model for Downloading Apk*/
        Model_AppReport     /* Model for App report*/
    }

    /*the input of model data*/
    public static enum InputType {
        Input_Unknown,
        Input_From_Resource,    /* Create Model from resources*/
        Input_From_File,        /* Load the data from file*/
        Input_From_Database     /* Load the data from database*/
    };

    /* Define the Type of Model*/
    protected ModelType mModelType;
    
    /* Define the Type of Input*/
    private InputType mInputType = InputType.Input_Unknown;

    public ModelType getModelType() {
    	return mModelType;
    }
    
    public void setInputType(InputType type) {
    	mInputType = type;
    }
    
    public InputType getInputType() {
    	return mInputType;
    }

    public IDBModel() {
    }

    /**
     * reset the data
     */
    public abstract void reset();

    /**
     * Write order must match the read order in ReadDataFromStream, since DataInput streams carry
     * no field tags.
     */
    public abstract void WriteDataToStream(DataOutputStream d) throws IOException;

    public abstract void ReadDataFromStream(DataInputStream d) throws IOException;
}
