/*
 * Keeps a fixed number of Model slots and combines their votes. trainNewModel trains a model on
 * source data, or on source and target data, and gives it a source weight from its error rate and
 * a target confidence from its mean confidence. It then fills the first empty slot or evicts one
 * chosen by removeLeastDesirableModel. updateWeight rescores the models already present, and
 * evaluateEnsemble weights each model's vote by one of those two scores.
 */
package multistream;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class Ensemble {

    public Model[] ensembleModels=null;

    public Ensemble(int ensemble_size) {
        ensembleModels = new Model[ensemble_size];
    }

    /**
     * Rates up to 0.5 get half the log-odds of being right, so 0.2 gives 0.5*ln(4) ≈ 0.693 and 0.5
     * gives 0. Any worse rate gets a flat 0.01.
     */
    private double getWeight(double errorRate) {
        double weight=0.0;
        if(errorRate<=0.5) {
            // A zero rate would divide by zero inside the log, so it is raised to 0.01, giving
            // 0.5*ln(99) ≈ 2.30.
            if(errorRate == 0.0)
                errorRate=0.01;

            weight = 0.5 * Math.log((1.0 - errorRate)/errorRate);
        }
        else
            weight = 0.01;

        return weight;
    }


    /**
     * Relies on test returning one result per row, in the same order. On source data it scores the
     * share of rows whose prediction differs from Y. On target data, labels are ignored and the
     * mean reported confidence is returned.
     */
    private double computeModelWeight(Model model,ArrayList<Data> data, boolean isSourceData) {

        double errRate=0.0;

        ArrayList<ModelResult> res = model.test(data);

        if (isSourceData) {
            int err=0;
            for(int i=0;i<res.size();i++) {
                if(res.get(i).getPrediction()!=data.get(i).Y) {
                    err++;
                }
            }
            errRate=(double)err/data.size();

            return getWeight(errRate);
        }
        else {
            double totalConf = 0.0;

            for (int i = 0; i < res.size(); i++) {
                //Sum of confidences
                totalConf += res.get(i).getConfidence();
            }
            return (totalConf/res.size());
        }
    }

    /**
     * Overwrites sweight for source batches or tconfidence for target batches, skipping empty
     * slots.
     */
    public void updateWeight(ArrayList<Data> data, boolean isSourceData) {
        for(int i=0;i<ensembleModels.length;i++) {
            Model model = ensembleModels[i];
            if (model!=null) {
                if (isSourceData)
                    //Find model's performance on source data
                    model.sweight= computeModelWeight(model, data, isSourceData);
                else
                    //Find model's performance on target data
                    model.tconfidence= computeModelWeight(model, data, isSourceData);
            }
        }
    }

    //Trains new model, or replaces existing model
    //Return value = index of model that was updated
    public int trainNewModel(ArrayList<Data> sourceData,ArrayList<Data> targetData,boolean isSourceOnly) throws Exception {

        Manager.logger.info("Creating new Model");
        Model model = new Model();

        // Both lists are needed even for source-only training, because target data still sets
        // tconfidence. Otherwise the method falls through to the exception.
        if(sourceData != null && targetData != null) {
            if (isSourceOnly) {
                Manager.logger.info("Training on source data ...");
                model.train(sourceData,null);
            } else {
                Manager.logger.info("Training on target data using KMM ...");
                model.train(sourceData,targetData);
            }

            Manager.logger.info("Computing new model weights ...");

            model.sweight = computeModelWeight(model,sourceData,true);
            model.tconfidence = computeModelWeight(model,targetData,false);

            //Try to fill in a null position of ensemble
            int modelIndex = -1; //-1: ensemble is full, else: index of the filled null position
            for(int i=0;i<ensembleModels.length;i++) {
                if(ensembleModels[i] == null) {
                    ensembleModels[i] = model;
                    modelIndex = i;
                    break;
                }
            }
            // Eviction only runs once no slot is null, since removeLeastDesirableModel reads every
            // slot.
            if (modelIndex ==-1) {
                //TODO: Check how we can do replacing smartly
                modelIndex = removeLeastDesirableModel();
                Manager.logger.info("Least desirable model removed.");
            }

            Manager.logger.info("Ensemble updated at " + modelIndex + ".");
            ensembleModels[modelIndex] = model;
            return modelIndex;
        }
        throw new Exception("Source or Target data cannot be null");
    }

    /**
     * Each model gets the single instance as a one-row list. Its vote for its predicted class
     * counts sweight on source data and its own confidence on target data.
     */
    public ModelResult evaluateEnsemble(Data testData, boolean isSourceData) throws Exception {
        double totalConfidence=0.0;

        //Sum of the weight of the ensembles that have predicted class Y=i
        HashMap<Double,Double> classSum = new HashMap<Double, Double>();
        for(int i=0;i<ensembleModels.length;i++) {
            Model m = ensembleModels[i];
            if(m!=null) {
                ArrayList<Data> data = new ArrayList<Data>();
                data.add(testData);
                ArrayList<ModelResult> output = m.test(data);
                if(output == null){
                	throw new Exception("Something wrong with model.");
                }
                double predict = output.get(0).getPrediction();
                double confidence = output.get(0).getConfidence();

                if (isSourceData)  {
                    if (classSum.containsKey(predict)) {
                        double sum = classSum.get(predict) + m.sweight;
                        classSum.put(predict, sum);
                    }
                    else
                        classSum.put(predict, m.sweight);
                }
                else {
                    if (classSum.containsKey(predict)) {
                        double sum = classSum.get(predict) + confidence;
                        classSum.put(predict, sum);
                    }
                    else
                        classSum.put(predict, confidence);
                    totalConfidence += confidence;
                }
            }
        }
        // -1 means no class has been picked yet. If every slot is empty, classSum stays empty and
        // -1 is returned as the class.
        double savgMax = -1;
        double classMax = -1;
        int totalSize = ensembleModels.length;

        //Getting estimated tweight : maximum class average
        for(double c : classSum.keySet()) {
            // Sums are divided by the full array length, empty slots included. For example, with 5
            // slots and sums 1.2 and 0.8, the averages are 0.24 and 0.16, so the first class wins.
            // On a tie, the class met first in HashMap order is kept.
            double avgClassSum = classSum.get(c)/totalSize;
            if(savgMax == -1) {
                savgMax = avgClassSum;
                classMax = c;
            }
            else {
                if(savgMax < avgClassSum) {
                    savgMax = avgClassSum;
                    classMax = c;
                }
            }
        }

        //FIXME: Question: Is is possible that after consideration of all the test instances, @classMax becomes -1 for testInstances.size() > 0 ?
        //Result at i-th index is for the i-th instance, between 1.0 (correct classification) or 0.0 (incorrect)
        ModelResult resM = null;
        // Source results are a hit flag (1.0 or 0.0) against testData.Y with confidence -1.0.
        // Target results carry the winning class and its average vote.
        if(isSourceData) {
            //FIXME: Gauging Source Performance, therefore I return 1.0 for correct classification and 0.0 for incorrect
            if(classMax == testData.Y)
                resM = new ModelResult(1.0,-1.0);
            else resM = new ModelResult(0.0,-1.0);
        }
        else {
            //FIXME: Gauging Target performance
            resM = new ModelResult(classMax,savgMax);
        }

        return resM;
    }


    /**
     * Ranks slots by ascending sweight and by ascending tconfidence. It then walks the target
     * ranking from the lowest, comparing each entry with the source ranking read from the highest,
     * and returns the first index that differs. For example, tIndex [2,0,1] against sIndex [0,1,2]
     * compares 2 with 2, then 0 with 1, and returns 0. If every pair matches, tIndex[0] is
     * returned.
     */
    private int removeLeastDesirableModel() {

        //TODO : Check this for correctness
        HashMap<Integer, Double> tWeight = new HashMap<Integer, Double>();
        HashMap<Integer, Double> sWeight = new HashMap<Integer, Double>();

        for(int i=0;i<ensembleModels.length;i++) {
            sWeight.put(i,ensembleModels[i].sweight);
            tWeight.put(i,ensembleModels[i].tconfidence);
        }
        Map<Integer, Double> sortSWeight = sortByValues(sWeight);
        Map<Integer, Double> sortTWeight = sortByValues(tWeight);

        //Sort Source Weight Array
        int sIndex[] = new int[sortSWeight.size()];
        int count = 0;
        for(int i : sortSWeight.keySet()) {
            sIndex[count++] = i;
        }

        //Sort Target Weight Array
        int tIndex[] = new int[sortTWeight.size()];
        // count is reset and ends equal to the array length, which the mirrored index
        // sIndex[count-1-i] depends on.
        count = 0;
        for(int i : sortTWeight.keySet()) {
            tIndex[count++] = i;
        }
        for(int i=0;i<tIndex.length;i++) {
            if(tIndex[i] != sIndex[count-1-i]) {
                return tIndex[i];
            }
        }

        return tIndex[0];
    }

    /**
     * Builds a LinkedHashMap whose iteration order is ascending by value. Collections.sort is
     * stable, so equal values keep the input map's iteration order.
     */
    private <K extends Comparable,V extends Comparable> Map<K,V> sortByValues(Map<K,V> map){
        List<Map.Entry<K,V>> entries = new LinkedList<Map.Entry<K,V>>(map.entrySet());

        Collections.sort(entries, new Comparator<Map.Entry<K,V>>() {

            @Override
            public int compare(Map.Entry<K, V> o1, Map.Entry<K, V> o2) {
                return o1.getValue().compareTo(o2.getValue());
            }
        });

        //LinkedHashMap will keep the keys in the order they are inserted
        //which is currently sorted on natural ordering
        Map<K,V> sortedMap = new LinkedHashMap<K,V>();

        for(Map.Entry<K,V> entry: entries){
            sortedMap.put(entry.getKey(), entry.getValue());
        }

        return sortedMap;
    }

    /**
     * The model count printed is the array length, empty slots included. Only occupied slots are
     * listed, numbered from 1.
     */
    public String getEnsembleSummary() {
        String summary="";

        summary += "************************* E N S E M B L E    S U M M A R Y ************************\n";
        summary += "Ensemble has currently "+ensembleModels.length+" models.\n";
        for(int i=0;i<ensembleModels.length;i++) {
            if(ensembleModels[i] != null)
                summary += "Model "+(i+1)+": weights<"+ensembleModels[i].sweight+", "+ensembleModels[i].tconfidence+">\n";
        }
        return summary;
    }
}
