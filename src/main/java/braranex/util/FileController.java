package braranex.util;

/**
 * Command line entry point for the obfuscator. A "-c" argument selects
 * an alternate property file.
 */
public class FileController extends ObfuscatorConfigManager{

	private String propertyFile;

  public String fetchPropertyFile() {
    return propertyFile;
  }
  public String fetchPropertyRootTag() {
    return "PROPERTIES";
  }

	public static void main(String[] args) {
    new FileController(args);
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
  public FileController(String[] args) {

    init();

    if(args.length > 0) {
      int myLen = args.length;
      for(int i = 0; i < myLen; i++) {
        // Matches only the exact flag -c or -C. A joined form such as -cfile is not recognised
        // here.
        if(args[i].equalsIgnoreCase("-c")) {
          // the file name follows the "-c" flag
          propertyFile = (i + 1 < myLen) ? args[i + 1] : propertyFile;
          break;
        }
      }
    }else{
			// Execution continues after this with the default property file.
			showSyntax();
    }
    // Receives the full argument array, including the -c flag and its file name.
    executeObfuscator(args);
	}
}
