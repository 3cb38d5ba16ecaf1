/*
 * Loads and saves a hand-ink Document as entries of an EOXML container: the main body under
 * ink/main is converted by a HandBuilder, images and audio clips are stored as numbered entries,
 * and non-empty document text is kept as a recovery text entry. Reading and writing use the same
 * entry names, so a saved document loads back with its media in the same order.
 */
package com.elnovex.widget.inkBrowser.hand;

import com.elnovex.dom.Document;
import com.elnovex.eink.builder.dom.HandBuilder;
import com.elnovex.util.eoxml.EoxmlReader;
import com.elnovex.util.eoxml.EoxmlWriter;
import com.elnovex.utils.latest.Log;
import com.elnovex.widget.inkBrowser.dom.DocumentBuilder;

import java.io.IOException;
import java.util.List;
import java.util.zip.DataFormatException;

import org.xml.sax.SAXException;

public class HandDocumentBuilder implements DocumentBuilder {
    public static final String TAG = "HandDocumentBuilder";
    private static final boolean DEBUG = false;

    private final HandBuilder mBuilder = new HandBuilder();
    
    public HandDocumentBuilder() {
        
    }

    @Override
    public Document newDocument() {
        return new Document();
    }

    @Override
    public Document parse(byte[] buf) throws SAXException, IOException, DataFormatException {
        return parse(null, buf);
    }

    /**
     * The reader is not used; a null buffer yields a null document instead of an exception.
     */
    private Document parse(EoxmlReader reader, byte[] buf) throws SAXException, IOException, DataFormatException {
        return buf == null ? null : mBuilder.load(buf);
    }
    
    /**
     * Images and audio are read from index 0 upward, and loading stops at the first missing entry,
     * so with image/0 and image/1 present and image/2 absent, two images are added even if image/3
     * exists.
     */
    @Override
    public Document parse(EoxmlReader reader) throws SAXException,
            IOException, DataFormatException {
        if (reader == null) throw new IOException("reader = null");
        byte[] buf = reader.read("ink/main");
        Document doc = parse(reader, buf);
        if (doc == null) return null;

        List<byte[]> imgs = doc.getImages();
        int i = 0;
        while ((buf = reader.read("ink/image/" + i)) != null) {
            imgs.add(buf);
            i++;
        }
        List<byte[]> audios = doc.getAudios();
        i = 0;
        while ((buf = reader.read("ink/media/" + i)) != null) {
            audios.add(buf);
            i++;
        }
        return doc;
    }
    
    @Override
    public byte[] write(Document doc) throws IOException {
        return mBuilder.save(doc);
    }

    /**
     * Serialises the main body before any entry is written, then writes main, images, media and
     * text in that order; an IOException is printed and rethrown.
     */
    @Override
    public void write(EoxmlWriter writer, Document document) throws IOException {
        byte[] buf = write(document);
        try {
            writer.write("ink/main", buf);
            writeImage(writer, document);
            writeMedia(writer, document);
            writeText(writer, document);
            Log.d("TAG", "*****save ok****");
        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        }
    }

    private void writeImage(EoxmlWriter writer, Document doc) throws IOException {
        int c = doc.getImages().size();
        for (int i = 0; i < c; ++i) {
            writer.write("ink/image/" + i, doc.getImage(i));
        }
    }

    private void writeMedia(EoxmlWriter writer, Document doc) throws IOException {
        List<byte[]> audios = doc.getAudios();
        int c = audios.size();
        for (int i = 0; i < c; ++i) {
            writer.write("ink/media/" + i, audios.get(i));
        }
    }

    private void writeText(EoxmlWriter writer, Document doc) throws IOException {
        // getBytes encodes the text with the platform default charset.
        if (doc.getText().length() > 0) {
            writer.write("recovery/recovery.txt", doc.getText().toString()
                    .getBytes());
        }
    }

    private byte[] getImageContext(EoxmlReader reader, int nImage) throws IOException{
        Log.d(TAG, "load image (" + reader.getName() + "):" + nImage);
        return reader.read("ink/image/" + Integer.toString(nImage));
    }
    
    /**
     * Reads four bytes little-endian from offset o, e.g. bytes 0x01 0x02 0x00 0x00 give 0x0201 =
     * 513.
     */
    private int byte2Int(byte[] b, int o) {
        return (b[o] & 0xFF) | ((b[o+1] & 0xFF) << 8) | 
                 ((b[o+2] & 0xFF) << 16) | ((b[o+3] & 0xFF) << 24);
    }
    /**
     * The first int is the entry count and the next count ints are the entries, so a count of 2
     * needs 12 bytes; a count of zero or less returns null.
     */
    private int[] getIndex(byte[] b) {
        int nTotal = byte2Int(b, 0);
        
        if (nTotal <= 0) return null;
        int[] index = new int[nTotal];
        int off = 4;
        for (int i = 0; i < nTotal; ++i, off += 4) {
            index[i] = byte2Int(b, off);
        }
        return index;
    }


}
