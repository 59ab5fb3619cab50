package com.tapjoy.internal;

import java.io.File;
import java.io.FileReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.Properties;

// The events stored in a folder, one properties file each, in the order of their file names.
final class EventQueue {
        private final LinkedList<File> files = new LinkedList<File>();
        private final ArrayList<File> removed = new ArrayList<File>();

        EventQueue(File dir) {
                File[] stored = dir.listFiles();
                if (stored != null) {
                        Arrays.sort(stored);
                        files.addAll(Arrays.asList(stored));
                }
        }

        synchronized int size() {
                return files.size();
        }

        synchronized boolean isEmpty() {
                return files.isEmpty();
        }

        // Null for a stored event that can't be read.
        synchronized Event get(int i) {
                Properties stored = new Properties();
                try (Reader reader = new FileReader(files.get(i))) {
                        stored.load(reader);
                        return new Event(stored);
                } catch (Exception ex) {
                        return null;
                }
        }

        synchronized void removeFirst(int n) {
                for (; n > 0 && !files.isEmpty(); n--) {
                        removed.add(files.removeFirst());
                }
        }

        // Deletes the files of the events removed since the last flush.
        synchronized void flush() {
                for (File file : removed) {
                        file.delete();
                }
                removed.clear();
        }
}
