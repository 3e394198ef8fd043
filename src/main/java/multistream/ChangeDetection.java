package multistream;

import java.util.ArrayList;

import org.apache.commons.math.distribution.BetaDistributionImpl;
import org.apache.commons.math.distribution.BinomialDistributionImpl;

/**
 * Flags a drop in a window of per-instance scores by scoring every split into a pre-change and a
 * post-change part with a log likelihood ratio.
 */
public class ChangeDetection {

    private double gamma;
    private double sensitivity;
    private int maxWindowSize;

    private int cushion;
    private double confcutoff;

    public ChangeDetection(double gamma, double sensitivity, int maxWindowSize) {
        this.gamma = gamma;
        this.sensitivity = sensitivity;
        this.maxWindowSize = maxWindowSize;
        // Both limits come from Manager once, at construction.
        cushion = Manager.CUSHION;
        confcutoff = Manager.CONFCUTOFF;
    }

    /**
     * Both bounds are inclusive, so the count is to - from + 1. An empty range (to = from - 1)
     * gives 0.0/0, which is NaN.
     */
    public double calculateListMean(ArrayList<Double> list, int from, int to) {
        double sum = 0.0;
        for (int i = from;i <= to;i++) {
            sum += list.get(i);
        }
        return sum / (to - from + 1);
    }

    /**
     * Divides by the count, not count - 1. Passing -1 as the mean makes the method compute it.
     */
    public double calculateListVariance(ArrayList<Double> list, int from, int to, double sampleMean) {
        double sumOfSquares = 0.0;
        if (sampleMean == -1)
            sampleMean = calculateListMean(list, from, to);
        for (int i = from;i <= to;i++) {
            sumOfSquares += (list.get(i) - sampleMean)*(list.get(i) - sampleMean);
        }
        return sumOfSquares/(to - from + 1);
    }

    /**
     * Fits beta alpha from mean and variance by moments. For mean 0.8 and variance 0.01, c =
     * 0.16/0.01 - 1 = 15, so alpha = 12. -1 for either argument makes the method compute it.
     */
    public double calcBetaDistAlpha(ArrayList<Double> list, int from, int to, double sampleMean, double sampleVariance) {
        if (sampleMean == -1)
            sampleMean = calculateListMean(list, from, to);

        if (sampleVariance == -1)
            sampleVariance = calculateListVariance(list, from, to, sampleMean);

        double c = (((sampleMean * (1.0 - sampleMean))/sampleVariance) - 1.0);
        return (sampleMean * c);
    }

    /**
     * Beta = alpha * (1 - mean) / mean. With alpha 12 and mean 0.8 this gives 3.
     */
    public double calculateBetaDistBeta(ArrayList<Double> list, double alphaPreChange, int from, int to, double sampleMean) {
        if (sampleMean == -1)
            sampleMean = calculateListMean(list, from, to);
        return (alphaPreChange*((1.0/sampleMean) - 1.0));
    }

    /**
     * @param slidingWindow : Window to be checked for change
     * @return estimated change point, 0 if the classifier must be updated, -1 if no change
     * @throws Exception
     * @exception : Exceptions are thrown from Apache, including calls like "Beta Distribution : pdf called with a value less than zero"
     */
    public int detectTargetChange(ArrayList<Double> slidingWindow) throws Exception {
        int estimatedChangePoint = -1; //No Change

        // Example for the cushion: with N = 100 and gamma = 0.5, floor(100^0.5) = 10, and the
        // configured cushion wins if it is larger.
        int N = slidingWindow.size();

        //Assign value of cushion to max(cushion, floor(N ^ gamma))
        int cushion = Math.max(this.cushion, (int)Math.floor(Math.pow(N, gamma)));


        // Returning 0 treats the whole window as post-change. The mean test only applies once both
        // sides could hold a cushion.
        if (N > maxWindowSize || (N > 2 * cushion && calculateListMean(slidingWindow,0,N-1) <= confcutoff)) {
            if (N > maxWindowSize)
                System.out.println("Current target Window Size is: "+N+", which exceeds max limit, so update classifier");
            if (N > 2 * cushion && calculateListMean(slidingWindow,0,N-1) <= confcutoff)
                System.out.println("Current target Window Size is: "+N+", But overall confidence fell below "+confcutoff+", so update classifier");
            estimatedChangePoint = 0; //Estimated change point lies entirely in training data
        }
        else {
            //Calculate Change Threshold
            double threshold = -Math.log(sensitivity);
            // The threshold is -ln(sensitivity), so sensitivity 0.05 needs w of about 3.0.
            double w = 0.0; // Maximum value of skn, and the k at which this max value occurs
            int kAtMaxW = -1;
            // Each side keeps at least cushion values. With N < 2 * cushion the loop never runs,
            // and the method returns -1.
            for (int k = cushion;k <= (N - cushion);k++) {
                //In line with how we define our range of k
                double xbar0 = calculateListMean(slidingWindow, 0, k - 1);
                double var0 = calculateListVariance(slidingWindow, 0, k - 1,xbar0);
                double xbar1 = calculateListMean(slidingWindow, k, N - 1);
                double var1 = calculateListVariance(slidingWindow, k, N - 1, xbar1);

                // Only splits whose post-change mean is at least 10% below the pre-change mean are
                // scored. For xbar0 = 0.8, xbar1 must be at most 0.72.
                if (xbar1 <= (0.9*xbar0)) {
                    double skn = 0.0;

                    //FIXME: Min value for k and N - k of window size to form beta distribution
                    //If alpha > 1 and beta > 1
                    double alphaPreChange = calcBetaDistAlpha(slidingWindow, 0, k-1, xbar0, var0);
                    double betaPreChange = calculateBetaDistBeta(slidingWindow, alphaPreChange, 0, k - 1, xbar0);

                    double alphaPostChange = calcBetaDistAlpha(slidingWindow, k, N - 1, xbar1, var1);
                    double betaPostChange = calculateBetaDistBeta(slidingWindow, alphaPostChange, k, N - 1, xbar1);

                    BetaDistributionImpl preBetaDist = new BetaDistributionImpl(alphaPreChange, betaPreChange);
                    BetaDistributionImpl postBetaDist = new BetaDistributionImpl(alphaPostChange, betaPostChange);

                    // Sums log(post density / pre density) over every value from k to the end.
                    int i = k;
                    //Beta distribution is iffy on zero and negative values
                    //TODO: Check how to handle this scenario
                    while (i < N){
                        // A failure on one value is printed and that value adds nothing. A zero
                        // pre density is sent down this path deliberately.
                        try {
                            double denom = preBetaDist.density(slidingWindow.get(i));
                            if (denom == 0) {
                                throw new Exception("beta distribution pdf is zero for X = "+slidingWindow.get(i));
                            }
                            skn += Math.log(postBetaDist.density(slidingWindow.get(i))/denom);
                        }
                        catch (Exception e) {
                            e.printStackTrace();
                            System.out.println("Error in calculating skn");
                        }
                        i++;
                    }
                    //Set the max of skn
                    if (skn >w) {
                        w = skn;
                        kAtMaxW = k;
                    }
                }
            }
            // The reported point is k, the first index of the post-change part.
            if (w >= threshold && kAtMaxW != -1) {
                estimatedChangePoint = kAtMaxW;
                System.out.println("Estimated change point is "+estimatedChangePoint+", detected at: "+N);
            }
        }
        return estimatedChangePoint;
    }

    /**
     * @param slidingWindow : Window to be checked for change
     * @return estimated change point, 0 if the classifier must be updated, -1 if no change
     * @throws Exception
     * @exception : Exceptions are thrown from Apache, including calls like "Binomial Distribution : pdf called with a value less than zero"
     */
    public int detectSourceChange(ArrayList<Double> slidingWindow) throws Exception {
        int estimatedChangePoint = -1; //No Change

        int N = slidingWindow.size();
        //If N <= 2*cushion, then pre and post comp are of fewer elements than cushion

        //Assign value of cushion to max(cushion, floor(N ^ gamma))
        int cushion = Math.max(this.cushion, (int)Math.floor(Math.pow(N, gamma)));

        // Same update rule as detectTargetChange, with 0 meaning the whole window is post-change.
        if (N > maxWindowSize || (N > 2 * cushion && calculateListMean(slidingWindow,0,N-1) <= confcutoff)) {
            if (N > maxWindowSize)
                System.out.println("Current Source Window Size is: "+N+", which exceeds max limit, so update classifier");
            if (N > 2 * cushion && calculateListMean(slidingWindow,0,N-1) <= confcutoff)
                System.out.print("Current Source Window Size is: "+N+", But overall performance fell below "+confcutoff+", so update classifier");
            estimatedChangePoint = 0; //Estimated change point lies entirely in training data
        }
        else {
            //Calculate Change Threshold
            double threshold = -Math.log(sensitivity);
            double w = 0.0; // Maximum value of skn, and the k at which this max value occurs
            int kAtMaxW = -1;
            // Same split range as the target check. Each side holds at least cushion values.
            for (int k = cushion;k <= (N - cushion);k++) {
                //In line with how we define our range of k
                double xbar0 = calculateListMean(slidingWindow, 0, k - 1);
                double xbar1 = calculateListMean(slidingWindow, k, N - 1);
                if (xbar1 <= (0.9*xbar0)) {
                    double skn = 0.0;

                    // The pre-change part uses k trials at its mean rate. The post-change part
                    // uses N - k trials at its own mean rate.
                    BinomialDistributionImpl preBinDist = new BinomialDistributionImpl(k, xbar0);
                    BinomialDistributionImpl postBinDist = new BinomialDistributionImpl(N - k, xbar1);

                    int i = k;
                    while (i < N){
                        try {
                            //Binary Distributions can return 0 for probabilities, and we cannot perform division by 0
                            double denom = preBinDist.probability(slidingWindow.get(i));
                            // When the pre-change probability is zero, the post-change probability
                            // is divided by 0.001 instead.
                            if (denom != 0)
                                skn += Math.log(postBinDist.probability(slidingWindow.get(i))/denom);
                            else skn += Math.log(postBinDist.probability(slidingWindow.get(i))/0.001);
                        }
                        catch (Exception e) {
                            e.printStackTrace();
                            System.out.println("Error in calculating skn");
                        }
                        i++;
                    }
                    //Set the max of skn
                    if (skn > w) {
                        w = skn;
                        kAtMaxW = k;
                    }
                }
            }
            if (w >= threshold && kAtMaxW != -1) {
                estimatedChangePoint = kAtMaxW;
                System.out.println("Estimated change point is "+estimatedChangePoint+", detected at: "+N+"\nValue of w: "+w+"\nValue of Threshold: "+threshold);
            }
        }
        return estimatedChangePoint;
    }

}
