/*
 * Loads a source and a target stream, trains a Model on the initial batch from both, predicts the
 * target batch and prints the running accuracy after each row.
 */
package test;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Random;

import multistream.Data;
import multistream.Model;
import multistream.ModelResult;
import multistream.Stream;

public class ModelTest {

    public ModelTest(){

    }

    /**
     * Builds size rows of ten random doubles and a class in 0..classSize-1, comma-joined and
     * newline-ended, then parses each with comma as separator.
     */
    private ArrayList<Data> createData(int size, int classSize){
        Random rand = new Random();
        ArrayList<Data> data = new ArrayList<>();
        for(int i=0; i<size; i++) {
            String str = "";
            for (int k = 0; k < 10; k++)
                str += (rand.nextDouble() + ",");

            str += (rand.nextInt(classSize) + "\n");
            Data d = new Data(str, ",");
            data.add(d);
        }
        return data;
    }

    /**
     * Collects each row's Y in input order.
     */
    private ArrayList<Double> getLabel(ArrayList<Data> data){
        ArrayList<Double> label = new ArrayList<>();
        for(Data d: data) {
            label.add(d.Y);
        }
        return label;
    }

    public static void main(String []args) throws Exception{

        ModelTest mt = new ModelTest();

        String datasetName = "sea";
        String src = datasetName + "_source.data";
        String trg = datasetName + "_target.data";
        String baseDir = "/data/user/dataset/multistream/half_split/";
        // The same list is passed to both streams.
        ArrayList<String> classNum = new ArrayList<>();
        Stream source = new Stream(baseDir+src, classNum, 1000);
        Stream target = new Stream(baseDir+trg, classNum, 1000);

        Model model = new Model();
        int acc = 0;
        try {
            ArrayList<Data> trainData = source.getInitialData();
            ArrayList<Data> testData = target.getInitialData();
            // Target rows go into training as well as into the test below.
            model.train(trainData, testData);
            System.out.println("train");
            ArrayList<ModelResult> confidence = model.test(testData);
            for (int i = 0; i < testData.size(); i++) {
                // Results are paired with rows by index, so test output must follow testData
                // order.
                if (testData.get(i).Y == confidence.get(i).getPrediction()) {
                    acc++;
                }
                // With 3 hits after 4 rows this prints 0.75; the cast prevents integer division.
                System.out.println((double) acc / (i + 1));
            }

        }catch(IOException | InterruptedException e) {
            e.printStackTrace();
        }

    }
}
