package braranex.util;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;

public class ObfuscatorFileManager extends SecurityObfuscator
{
    private FileInputStream 	fileInputStream;
    private DataOutputStream 	outputStream;
    public StringBuffer     	configFile;
    public String 				inputFile;
    public String 				outputFile;
    
	/**
	 * Sets all three settings and then runs one action. An execType other than "d" or "e"
	 * (ignoring case) only stores them.
	 */
	public void obfuscate(String iFile,
						   String oFile,
						   String hashMap,
						   String execType) throws Exception
	{
		inputFile  = iFile;
		outputFile = oFile;
		setHashMap(hashMap);
		
		if(execType.equalsIgnoreCase("d"))
		{
			decryptFile();
		}
		else if(execType.equalsIgnoreCase("e"))
		{
			encryptFile();
		}
	}
    
    public String decryptForUse() throws Exception
    {
    	openFile(outputFile);
		return reverseObfuscator(configFile.toString());
    }
	
	public void encryptFile() throws Exception
	{
		try
		{
			openFile(inputFile);
			writeFile(outputFile,reverseObfuscator(configFile.toString()));
	
			try
			{
				File delFile = new File(inputFile);
				delFile.delete();
			}
			catch (Exception excp)
			{
				System.out.println("ERROR REMOVING OLD FILE");
			}
		}
		catch (FileNotFoundException e)
		{
			throw e;
		}
	}
	
	public void decryptFile() throws Exception
	{
		openFile(outputFile);
		writeFile(inputFile,reverseObfuscator(configFile.toString()));
	}
	
	public void viewFile() throws Exception
	{
		openFile(outputFile);
		System.out.println(reverseObfuscator(configFile.toString()));
	}

	public String getDecryptedFile() throws Exception
	{
		openFile(outputFile);
		return reverseObfuscator(configFile.toString());
	}

	public void openFile(String fileName) throws Exception
	{
		// A fresh buffer per call means configFile holds only the last file read, and it is left
		// empty when the read fails.
		configFile = new StringBuffer();
		byte[] input;

		try
		{			
			File file = new File(fileName);

			if (file.exists())
			{
				fileInputStream = new FileInputStream(file);
				// The whole file is read in one call sized by available() and decoded with the
				// platform default charset.
				input = new byte[fileInputStream.available()];
				fileInputStream.read(input);
				configFile.append(new String(input));
			}
			else
			{
				throw new FileNotFoundException();
			}
		}
		catch(Exception e)
		{
			// Any failure, not only a missing file, is reported as not found before being
			// rethrown.
			System.out.println("File Not Found: " + fileName);
			throw e;
		}
		finally
		{
			try
			{
				// fileInputStream was never opened when the file did not exist; the exception this
				// raises is swallowed here.
				fileInputStream.close();
			}
			catch (Exception e)
			{
			}
		}
	}
	
	public void writeFile(String fileName,
	 					  String data) throws Exception
	{
		FileOutputStream 	oStream = null;

		try
		{
			// Passing false truncates any existing file, so the target is fully replaced.
			oStream = new FileOutputStream(fileName,false);
			outputStream = new DataOutputStream(oStream);
			// getBytes uses the platform default charset, matching the decoding in openFile.
			outputStream.write(data.getBytes());			
		}
		catch (Exception e)
		{
			e.printStackTrace();
			throw e;
		}
		finally
		{
			try
			{
				outputStream.close();
			}
			catch (Exception e)
			{
				
			}
			
			try
			{
				oStream.close();
			}
			catch (Exception e)
			{
				
			}
		}
	}

    /**
	*   Initialize instance variables
	**/
	private final void initializeFields()
	{
        fileInputStream = null;
        outputStream = null;
    }

    /**
    *   Class Constructor
    **/
    public ObfuscatorFileManager()
    {
        initializeFields();
    }
}
