/*
 * Drives a command-line tool that reads an XML properties file and then encrypts, decrypts or
 * displays the configured file through the inherited file and XOR routines. Subclasses supply the
 * properties file name and its root tag. loadProperties parses that file with TagReader and fills
 * the inherited key, inputFile and outputFile, so each action path loads properties before
 * touching any file. The help and example screens end the JVM directly.
 */
package braranex.util;

import braranex.xervlet.TagReader;

public abstract class ObfuscatorConfigManager extends ObfuscatorFileManager
{
	/**
	 * Rebuilt by each loadProperties call, so it holds only the most recently parsed properties
	 * file.
	 */
	private TagReader     		   propertyReader;

	public abstract String fetchPropertyFile(); 
	public abstract String fetchPropertyRootTag();
	
    /**
     * Loads properties only, with no file action. A read or parse failure prints the file name and
     * ends the JVM with status 0.
     */
    public void executeObfuscator()
    {        
		try 
		{
			loadProperties(fetchPropertyFile());
		} 
		catch (Exception e) 
		{
			System.out.println("ERROR READING CONFIGURATION FILE: " + fetchPropertyFile());
			System.exit(0);
		}
    }
	
	public void executeObfuscator(String args[])
	{		
		boolean 	noArgs		 			= true;		
		try
		{
			int argLen = args.length;
			
			if (argLen > 0)			
			{
				// Arguments run in order and each action flag reloads properties, so "-e -v"
				// encrypts and then views the newly written file. A -h or -x ends the JVM at once
				// and skips any later arguments, though earlier actions have already run.
				for (int i = 0; i < argLen; i++)
				{
					if(args[i].equalsIgnoreCase("-d"))
					{
						loadProperties(fetchPropertyFile());
						decryptFile();
						noArgs = false;
					}
					else if(args[i].equalsIgnoreCase("-e"))
					{
						loadProperties(fetchPropertyFile());
						encryptFile();
						noArgs = false;
					}
					else if(args[i].equalsIgnoreCase("-v"))
					{
						loadProperties(fetchPropertyFile());
						viewFile();
						noArgs = false;
					}
					else if(args[i].equalsIgnoreCase("-h"))
					{
						showSyntax();
						System.exit(0);
					}
					else if(args[i].equalsIgnoreCase("-x"))
					{
						showConfigExample();
						System.exit(0);
					}
				}
			}
			
			// Reached when no -d, -e or -v was seen, including an empty array or only unrecognised
			// flags.
			if (noArgs)
			{
				showSyntax();
				System.exit(0);
			}
			
		}
		catch (Exception e)
		{
			// Action failures are printed but do not end the JVM, unlike the no-argument overload.
			System.out.println("ERROR: " + e);
		}
	}

    private final void loadProperties(String propertyFile) throws Exception
    {
        System.out.println("Loading property file: " + propertyFile);
        
		propertyReader = new TagReader();
		propertyReader.setRootTag(fetchPropertyRootTag());
		
		openFile(propertyFile);
		// openFile leaves the raw text in the inherited configFile buffer, and it is parsed from
		// there.
		propertyReader.parse(configFile.toString());
		
		configFile.setLength(0);
		
		// set the config settings
		setHashMap(propertyReader.getTagValue("CONFIG","HASHMAP"));
		inputFile  = propertyReader.getTagValue("CONFIG","INPUTFILE");
		outputFile = propertyReader.getTagValue("CONFIG","OUTPUTFILE");
    }
	
	private final void showConfigExample()
	{
		System.out.println("The default file name is: " + "obfuscator.properties");
		System.out.println("The properties file must be in the listed format");
		System.out.println("<PROPERTIES>");		
		System.out.println("\t<CONFIG>");
		System.out.println("\t\t<INPUTFILE>/usr/local/share/config/myApp.config.xml</INPUTFILE>");
		System.out.println("\t\t<OUTPUTFILE>/usr/local/myAppHome/myApp.config.xml.enc</OUTPUTFILE>");
		System.out.println("\t\t<HASHMAP>Your-Hash-Map-For-The-Obfusticator</HASHMAP>");
		System.out.println("\t</CONFIG>");
		System.out.println("</PROPERTIES>");
	}

	public void showSyntax()
	{
		System.out.println("Invalid parameters or syntax");
		System.out.println("\tjava -jar configObfuscator.jar -d | -e | -v | -h");
		System.out.println("\t-d\tDecrypt Input File  Will decrypt the file vcm_par.config.xml.enc to cm_par.config.xml");
		System.out.println("\t-e\tEncrypt Config File Will encrypt the file vcm_par.config.xml to vcm_par.config.xml.enc");
		System.out.println("\t-v\tView the Encrypted Config File (no output file will be generated)");
		System.out.println("\t-h\tThis screen");
		System.out.println("\t-x\tobfuscator.properties config example");
	}

    private final void initializeFields()
    {
        propertyReader = null;
    }
    
    public ObfuscatorConfigManager()
    {
        initializeFields();
    }    

}
