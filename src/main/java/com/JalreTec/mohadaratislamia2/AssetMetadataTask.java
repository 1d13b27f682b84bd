/*
 * Points a MediaMetadataRetriever at a bundled asset's byte range as MetadataTask's load step,
 * then frees the retriever and closes the descriptor whether or not that succeeds.
 */
package com.JalreTec.mohadaratislamia2;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a bundled asset. The asset's descriptor is closed once read.
 */
public class AssetMetadataTask extends MetadataTask<AssetFileDescriptor> {
    public AssetMetadataTask(MetadataLoader callback) {
        super(callback);
    }

    @Override
    protected void load(AssetFileDescriptor asset) throws IOException {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The offset and length matter because an asset's descriptor can span the whole
            // package file, with the asset as one slice of it.
            retriever.setDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
        } finally {
            try {
                retriever.release();
            } finally {
                // The nested finally still closes the descriptor when release throws.
                asset.close();
            }
        }
    }
}
