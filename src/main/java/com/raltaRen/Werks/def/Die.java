/*
 * Defines a die by id, side count and how many to use, plus optional parse and post script names.
 * Externalization writes the four strings, then the two ints, then the contents of each script
 * that is named. readExternal must mirror that order and the same null checks, so that each file
 * payload is consumed exactly once.
 */
package com.raltaRen.Werks.def;

import com.raltaRen.Werks.util.FileUtil;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * Definition of a Die to be used in Fields.
 */
public class Die implements Externalizable {

    private final static long serialVersionUID = 44399111;

    String id;
    int sides = 0;
    int num_to_use = 1;
    String parse_script;
    String post_script;
    String addToRoll;

    @Override
    protected void finalize() throws Throwable {
        id = null;
        parse_script = null;
        post_script = null;
        addToRoll = null;
    }

    public void readExternal(ObjectInput ois) throws IOException {
        try {
            id = (String) ois.readObject();
            parse_script = (String) ois.readObject();
            post_script = (String) ois.readObject();
            // NOTE: Not sending addToRoll_file;
            addToRoll = (String) ois.readObject();
        } catch (ClassNotFoundException e) {
            // do nothing
        }
        sides = ois.readInt();
        num_to_use = ois.readInt();
        if (parse_script != null) {
            FileUtil.receiveFile(ois, checkScriptName(parse_script));
        }
        if (post_script != null) {
            FileUtil.receiveFile(ois, checkScriptName(post_script));
        }
        // NOTE: Not sending addToRoll_file;
    }

    /**
     * Accepts only relative names that do not climb out after normalizing, and returns the name as
     * given rather than the normalized form: "a/../b.txt" passes unchanged, "a/../../b" normalizes
     * to "../b" and is refused, an absolute path has a root and is refused, and a name Paths.get
     * rejects also ends in IOException.
     */
    private static String checkScriptName(String name) throws IOException {
        if (name == null) {
            return null;
        }
        try {
            Path p = Paths.get(name).normalize();
            if (p.getRoot() == null && !p.startsWith("..")) {
                return name;
            }
        } catch (InvalidPathException e) {
            // fall through
        }
        throw new IOException("Invalid script name: " + name);
    }

    public void writeExternal(ObjectOutput oos) throws IOException {
        oos.writeObject(id);
        oos.writeObject(parse_script);
        oos.writeObject(post_script);
        // NOTE: Not sending addToRoll_file;
        oos.writeObject(addToRoll);
        oos.writeInt(sides);
        oos.writeInt(num_to_use);
        if (parse_script != null) {
            // The sender reads the file located through FileUtil.addContent for the name, while
            // the receiver gets only the bare name, which it checks first.
            FileUtil.sendFile(FileUtil.addContent(parse_script), true, oos);
        }
        if (post_script != null) {
            FileUtil.sendFile(FileUtil.addContent(post_script), true, oos);
        }
        // NOTE: Not sending addToRoll_file;
    }
}
