/*
 * Ant task that gathers command, source, destination, hash map and debug attributes through its
 * setters, then on execute hands the first four to a new file manager, turning any failure into a
 * BuildException so the build stops.
 */
package braranex.util;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Task;

public class AntObfuscator extends Task {

	private String command;
  private String sourceFile;
  private String destFile;
  private String hashMap;

  private boolean debug;

  //satisfies dependency for Task
  public void execute() throws BuildException {

  	// Echoes the four attributes before running, printing null for any attribute not set in the
  	// build file.
  	if(debug) {
    	System.out.println(new StringBuffer("COMMAND: -")
        .append(command).toString());
      System.out.println(new StringBuffer("SOURCE: ")
        .append(sourceFile).toString());
      System.out.println(new StringBuffer("DESTINATION: ")
        .append(destFile).toString());
      System.out.println(new StringBuffer("HASHMAP: ")
        .append(hashMap).toString());
    }

		ObfuscatorFileManager ofm = new ObfuscatorFileManager();
    try {
      ofm.obfuscate(sourceFile, destFile, hashMap, command);
    } catch(Exception e) {
      // Only the message of the failure is carried over, so a failure with a null message yields a
      // BuildException without text.
      throw new BuildException(e.getMessage());
    }
  }

	//Setters for Ant runtime attributes
  public void setCommand(String in) {
   	command = in;
  }
  public void setSrcFile(String in) {
   	sourceFile = in;
  }
  public void setDestFile(String in) {
   	destFile = in;
  }
  public void setHashmap(String in) {
    hashMap = in;
  }
  public void setDebug(String in) {
    // The Boolean constructor ignores case: only "true" enables debug, and null or any other text
    // gives false.
    debug = new Boolean(in).booleanValue();
  }
  public void init() {
    command = null;
    sourceFile = null;
    destFile = null;
    hashMap = null;

    debug = false;
  }
  public AntObfuscator() {
  	super();
    init();
  }
}
