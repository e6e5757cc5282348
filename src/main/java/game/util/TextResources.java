package game.util;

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
	        // available() is taken as the whole resource size, and one read() call is assumed to
	        // fill the buffer.
	        b = new byte[stream.available()]; 
	        stream.read(b);  
	        allInfo = new String(b,"UTF-8");   
	        len = allInfo.length();
	        	
			int tmpIndex = 0;
			// Stops two characters short of the end, and the inner loop one short, so the final
			// character of the file is never added to a line.
			while (tmpIndex < len - 2){
				String tempStr = "";
				String tmpInfo = allInfo.substring(tmpIndex, tmpIndex+1);
				tmpIndex++;
				while (!tmpInfo.equals("\n") && tmpIndex < len - 1) {
					tempStr += tmpInfo;
					tmpInfo = allInfo.substring(tmpIndex, tmpIndex+1);
					tmpIndex++;
				}
				parseLine(tempStr);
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
