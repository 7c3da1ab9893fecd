package braranex.xervlet;

import java.io.IOException;

import javax.servlet.ServletInputStream;

public class MultipartInputStreamHandler
{
	ServletInputStream in;
	String boundary;
	int totalExpected;
	int totalRead;
	byte[] buf;

	public String readLine() throws IOException
	{
		StringBuffer sbuf = new StringBuffer();
		int result;
		do
		{
			result = this.readLine(buf, 0, buf.length); // this.readLine adds in \n
			if(result != -1)
			{
				sbuf.append(new String(buf, 0, result, "ISO-8859-1"));
			}
		}
		while(result == buf.length); // loop only if the buffer was filled
		if(sbuf.length() == 0)
		{
			return null; // nothing read, must be at the end of stream
		}
		// Cut off the trailing \r\n
		sbuf.setLength(sbuf.length() - 2);
		return sbuf.toString();
	}

	public int readLine(byte[] b, int off, int len) throws IOException
	{
		if(totalRead >= totalExpected)
		{
			return -1;
		}
		int result = in.readLine(b, off, len);
		if(result > 0)
		{
			totalRead += result;
		}
		return result;
	}

	private final void initFields()
	{
		totalRead = 0;
		buf = new byte[8 * 1024];
	}

	public MultipartInputStreamHandler(ServletInputStream inArg, String boundaryArg,
									   int totalExpectedArg)
	{
		this.initFields();
		in = inArg;
		boundary = boundaryArg;
		totalExpected = totalExpectedArg;
	}
}
