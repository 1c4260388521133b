/*
 * Drains an input stream on its own thread, one line at a time, until end of stream or an I/O
 * error, then closes the reader. Each line goes to the lines list when one is set, and to onLine
 * when a subclass implements LineListener.
 */
package com.calvoto.ffmpeg;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.List;

class StreamReader extends Thread {

    public interface LineListener {
        void onLine(String line);
    }

    private String label = null;
    private BufferedReader reader = null;
    private List<String> lines = null;
    private LineListener listener = null;

    public StreamReader(String label, InputStream inputStream) {
        super();
        this.label = label;
        reader = new BufferedReader(new InputStreamReader(inputStream));
        // The check runs on the constructed subclass instance, so the listener is set only when
        // the subclass itself implements LineListener.
        if (this instanceof LineListener) {
            this.listener = (LineListener) this;
        }
    }

    @Override
    public void run() {
        try {
            for (String line; (line = reader.readLine()) != null; ) {
                if (lines != null) {
                    lines.add(line);
                }
                if (listener != null) {
                    listener.onLine(line);
                }
            }
        } catch (IOException e) {

        }
        try {
            reader.close();
        } catch (IOException e) {
        }
    }
}
