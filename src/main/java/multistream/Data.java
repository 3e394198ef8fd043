/*
 * Parses one delimited record into a feature array and a label: every field but the last is a
 * feature, and the last is Y.
 */
package multistream;

public class Data {
    public double X[];
    public double Y;

    public Data(String data,String delim) {
        String split[] = data.split(delim);

        X = new double[split.length - 1];

        for(int i=0;i<split.length-1;i++) {
            X[i]=Double.parseDouble(split[i]);
        }

        Y = Double.parseDouble(split[split.length-1]);
    }

    public int getNumberOfFeatures() {
        return this.X.length;
    }
}
