package game.util;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;

public class TextResources {
	public static TextResources instance;
	private Hashtable strings;	
	
	private TextResources() {
		reload();
	}
	
	public void reload () {
		// Clearing first also empties any table a caller still holds from an earlier get.
		if (strings != null){
			strings.clear();
		}
		strings = new Hashtable(60);		
		String allInfo = "";
		DataInputStream stream = null;
		int len = 0;
		try {
			byte[] b = null;
	        stream = new DataInputStream("".getClass().getResourceAsStream("/bin/text_cn.prop"));   
	        // The stream is read to its end: available() and one read() may give only a part.
	        ByteArrayOutputStream out = new ByteArrayOutputStream();
	        for (int n = stream.read(); n >= 0; n = stream.read()) {
	        	out.write(n);
	        }
	        b = out.toByteArray();
	        allInfo = new String(b,"UTF-8");   
	        len = allInfo.length();
	        	
			int pos = 0;
			// The end of the text ends the last line as a newline would, so a file may end with
			// or without one; an empty line adds nothing.
			while (pos < len){
				String line = "";
				String ch = allInfo.substring(pos, pos+1);
				pos++;
				while (!ch.equals("\n")) {
					line += ch;
					ch = pos < len ? allInfo.substring(pos, pos+1) : "\n";
					pos++;
				}
				parseLine(line);
			}
		} catch(IOException e) {
			e.printStackTrace();
		} finally {
			 try {
				 if (stream != null) {
					 stream.close();
					 stream = null;
				 }
			 } catch (IOException e) {
				 e.printStackTrace();
			 }			 
		}
	}
	
	/**
	 * Only the first '=' splits the line, so values may contain '='; a repeated key keeps the
	 * later value.
	 */
	private void parseLine (String line) {
		if (line == null || line.equals("")){
			return;	
		}
		int index = line.indexOf("=");
		if (index == -1) return;
		String key = line.substring(0, index).trim();
		
		String value = line.substring(index + 1, line.length()).trim();
		strings.put(key, value);
	}
	
	public static TextResources getInstance() {
		if (instance == null) {
			instance = new TextResources();
		}
		return instance;
	}
	
	public String get(String key) {
		return (String) strings.get(key);
	}
}
