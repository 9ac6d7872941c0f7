/*
 * Loads the face list from the asset image.xml once and caches it in a static field for the rest
 * of the process. Each image element opens a new Face, its name and target children fill key and
 * value, and the closing image tag adds it to the list. getValueByKey searches that list by name.
 */
package com.teltaria.app.view.face;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class FaceParser {
    private static List<Face> faces;

    public static List<Face> readMap(Context context) {
        // Any non-null cache is returned as is, including a partial list left by a failed parse,
        // so parsing is never retried.
        if (faces != null) {
            return faces;
        }
        faces = new ArrayList<Face>();
        InputStream stream = null;
        try {
            XmlPullParserFactory xppf = XmlPullParserFactory.newInstance();
            XmlPullParser xmlpull = xppf.newPullParser();
            context.getAssets().list(".");
            stream = context.getAssets().open("image.xml");
            xmlpull.setInput(stream, "UTF-8");
            int eventCode = xmlpull.getEventType();
            Face face = null;
            while(eventCode != XmlPullParser.END_DOCUMENT){
                switch (eventCode) {
                    case XmlPullParser.END_DOCUMENT:
                        System.out.println("parse emoji complete");
                        break;
                    case XmlPullParser.START_TAG:
                        if (xmlpull.getName().equals("name")){
                            // nextText returns the element's text and leaves the parser on its end
                            // tag.
                            face.key = xmlpull.nextText();
                        } else if (xmlpull.getName().equals("image")){
                            face = new Face();
                        } else if (xmlpull.getName().equals("target")){
                            face.value = xmlpull.nextText();
                        }
                        break;
                    case XmlPullParser.END_TAG:
                        if (xmlpull.getName().equals("image")){
                            faces.add(face);
                        }
                        break;
                }
                eventCode = xmlpull.next();
            }
        }catch (Exception e){
            e.printStackTrace();
        }finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException e) {
                    // nothing more to do
                }
            }
        }
        return faces;
    }

    public static String getValueByKey(Context context, String key){
        if (faces == null){
            faces =  readMap(context);
        }
        // Linear scan; the first face with a matching key wins, and null means no match.
        for (Face face: faces){
            if (face.key.equals(key)){
                return  face.value;
            }
        }
        return null;
    }
}
