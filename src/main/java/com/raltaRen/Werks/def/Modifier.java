/*
 * Describes one adjustment to a field value, made either through another Field (any type but
 * T_Script) or through a script. A field modifier starts with the referenced field's name, which
 * Field's constructor replaces with the resolved Field via setField. Externalization writes the
 * type, field and script, followed by the script file's contents for script modifiers that have a
 * script.
 */
package com.raltaRen.Werks.def;

import com.raltaRen.Werks.script.ScriptEx;
import com.raltaRen.Werks.util.FileUtil;
import com.raltaRen.Werks.util.MyProps;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * Modifier for a field value, based on another field or a script
 */
public class Modifier implements Externalizable
{
  private static final long serialVersionUID = 30177922322L;

  public static final int T_Unmodified = 0;
  public static final int T_Positive = 1;
  public static final int T_Negative = 2;
  public static final int T_Script = 3;

  private String name;
  private ScriptEx script;
  private Field field;
  private int type = 0;

  protected void finalize() throws Throwable
  {
    name = null;
    field = null;
    script = null;
  }

  public Modifier()
  {
  }

  public Modifier(String s)
  {
    name = s;
  }

  public Modifier(String s, int i) {
    this(s);
    type = i;
  }

  public Modifier(ScriptEx script) {
    type = T_Script;
    this.script = script;
  }

  public boolean isFieldMod() {
    return type != T_Script;
  }

  public boolean isScriptMod() {
    return !isFieldMod();
  }

  public int getType() {
    return type;
  }
  public String getName() {
    return name;
  }
  public Field getField() {
    return field;
  }
  /**
   * Clears the name, so getName returns null once the field is resolved.
   */
  public void setField(Field f) {
    field = f;
    name = null;
  }

  public ScriptEx getScript() {
    return script;
  }

  public void readExternal(ObjectInput ois)
    throws IOException
  {
    try
    {
      // The name is not part of the stream, so a modifier read back carries only its type, field
      // and script.
      type = ois.readInt();
      field = ((Field)ois.readObject());
      script = ((ScriptEx)ois.readObject());

      if ((isScriptMod()) && (script != null))
        FileUtil.receiveFile(ois, script.getScript());
    }
    catch (ClassNotFoundException e) {
    }
  }

  public void writeExternal(ObjectOutput oos) throws IOException {
    oos.writeInt(type);
    oos.writeObject(field);
    oos.writeObject(script);

    // The file is read from the scripts folder of the working directory, while the receiving side
    // passes only the script name to receiveFile.
    if ((isScriptMod()) && (script != null))
      FileUtil.sendFile(MyProps.getWorkingDir() + "/scripts/" + script.getScript(), true, oos);
  }
}
