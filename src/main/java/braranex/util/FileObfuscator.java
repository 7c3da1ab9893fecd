package braranex.util;

/**
 * Command line entry point for the obfuscator. A "-c" argument, either
 * joined with or followed by a file name, selects an alternate property file.
 */
public class FileObfuscator extends ObfuscatorConfigManager{
	
	private String propertyFile;

  public String fetchPropertyFile() {
    return propertyFile;
  }
  public String fetchPropertyRootTag() {
    return "PROPERTIES";
  }

	public static void main(String[] args) {
    new FileObfuscator(args);
  }
  /**
   * Sets the initial field values.
   */
  private void init(){
  	propertyFile = "obfuscator.properties";
  }
  /**
   * The constructor breaks the runtime parameters and gets the obfuscation
   * process cooking!
   * 
   * @param args - the String[] runtime parameters for obfuscation.
   */
  public FileObfuscator(String[] args) {

    init();

    if(args.length > 0) {
      int myLen = args.length;
      for(int i = 0; i < myLen; i++) {
        // Case-sensitive. -cname takes the joined name, and a bare -c takes the next argument.
        if(args[i].startsWith("-c")) {
          if(args[i].length() > 2) {
            propertyFile = args[i].substring(2);
          } else {
            // A bare -c as the last argument keeps the default file.
            propertyFile = (i + 1 < myLen) ? args[i+1] : propertyFile;
          }
          break;
        }
      }
    }
    executeObfuscator(args);
	}
}
