package parsing;

import com.talvivan.lib.util.StringUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.spongycastle.asn1.ASN1InputStream;
import org.spongycastle.asn1.ASN1StreamParser;
import org.spongycastle.asn1.DERObject;

public class LimitedASN1InputStream extends ASN1InputStream {
	
	//length limit passed to the trial parser
	public static int maxLength = 5000;
	
	public LimitedASN1InputStream(InputStream is) {
		super(is);
	}

	@Override
	protected DERObject buildObject(int tag, int tagNo, int length)
			throws IOException {
		
		//trial-parse the element with a length limit and rewind afterwards;
		//only a corrupted stream is reported, other parse errors are ignored
		try {
			((ByteArrayInputStream)in).mark(0);
			ASN1StreamParser parser = new ASN1StreamParser(in, maxLength);
			parser.readObject();
		}
		catch(IOException e) {
			if(StringUtils.contains(e.getMessage(), "corrupted stream")) {
				throw e;
			}
		}
		finally {
			((ByteArrayInputStream)in).reset();
		}				
		
		return super.buildObject(tag, tagNo, length);
	}

}
