/*
 * Reads a comma-separated file whose last field is a class label, and rewrites each label as its
 * index in a shared list. The first initialSize rows form an initial block, and the rest form the
 * stream.
 */
package multistream;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;

public class Stream {
	ArrayList<Data> data = new ArrayList<Data>();
	ArrayList<Data> initialData = new ArrayList<Data>();
	
	public Stream(String filename, ArrayList<String> classNum, int initialSize) throws IOException{
		readData(filename, classNum, initialSize);
	}
	
	private void readData(String filename, ArrayList<String> classNum, int initialSize) throws IOException {
		BufferedReader br = null;
		try{
			br = new BufferedReader(new FileReader(new File(filename)));
			String str;
			int count = 0;
			while((str=br.readLine())!=null){
				String[] split = str.split(",");
				String label = split[split.length-1];
				// classNum is the caller's list and is extended here, so streams read with one
				// list number labels alike. For example, with an empty list "1.0,2.0,yes" becomes
				// "1.0,2.0,0".
				if(!classNum.contains(label))
					classNum.add(label);
				// regenerate the string but remap the label based on index of label
				String newstr = "";
				for(int i=0; i<split.length-1; i++)
					newstr += split[i]+",";
				newstr +=classNum.indexOf(label);
				Data d = new Data(newstr, ",");
				if(count<initialSize)
					this.initialData.add(d);
				else
					this.data.add(d);
				count++;
			}
		}
		finally{
			if(br!=null)
				br.close();
		}
	}

	public ArrayList<Data> getInitialData(){
		return this.initialData;
	}

	public Data getData(int index) {
		// Returns null rather than throwing once index reaches the end of the streamed rows.
		if(index<this.data.size())
			return this.data.get(index);
		else
			return null;
	}
}
