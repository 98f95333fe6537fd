/*
 * Computes running paces in whole seconds per kilometre from a vdot score or a race result, stores
 * each in a static field, and prints them as m:ss. Each vdot setter scales vdot by a fixed
 * fraction, turns it into a speed in metres per minute with a quadratic, then takes 1000 divided
 * by that speed times 60. Race-pace setters instead scale a known time and distance by a power
 * law. main sets and prints only the two easy paces.
 */
package unnamed;

public class JavaMain {

    private static int tempoThreshold, tempoEasyFrom, tempoEasyTo, tempoRepetition, tempoInterval;
    private static Integer tempoFive, tempoTen, tempoHalf, tempoFull;


    public static void main(String[] args) {
        // With vdot 62.5 the easy-from fraction 0.7 gives 43.75, a speed of about 233.9 m/min,
        // 256.5 s/km, truncated to 256 and printed as "4:16".
        setTempoEasyFromFromVdot(62.5);
        setTempoEasyToFromVdot(62.5);

        print(tempoEasyFrom);
        print(tempoEasyTo);
    }

    public static void print(Number number) {
        System.out.println(convertToMMSS(number.intValue()));
    }

    /**
     * Minutes come from integer division and seconds from the remainder, padded to two digits, so
     * 256 gives "4:16".
     */
    public static String convertToMMSS(int secondsInput) {
        int minutes = secondsInput / 60;
        int seconds = secondsInput % 60;

        return String.format("%d:%02d", minutes, seconds);
    }

    private static Double countOxygenCost(Double speed) {
        // VO2 = -4.60 + 0.182258 × Speed + 0.000104 × Speed^2
        // speed – [m/min]
        Double result = -4.60;
        result += 0.182258 * speed;
        result += 0.000104 * speed * speed;
        return result;
    }

    private static Double countVo2MaxWithFormula(Double runningTime) {
        // oblicza Vo2Max na podstawie przebiegniętego czasu
        // 0.8 + 0.1894393 × e^(-0.012778 × T) + 0.2989558 × e^(-0.1932605 × T)
        // T – [min]
        Double a1 = Math.exp(-0.012778 * runningTime);
        a1 = 0.1894393 * a1;
        Double a2 = Math.exp(-0.1932605 * runningTime);
        a2 = 0.2989558 * a2;

        return 0.8 + a1 + a2;
    }


    public static void setTempoThresholdFromVdot(Double vdot) {
        tempoThreshold = (int) (1000.0 / (29.54 + 5.000663 * (vdot * 0.88) - 0.007546 * Math.pow(vdot * 0.88, 2)) * 60.0);
    }

    public static void setTempoEasyFromFromVdot(Double vdot) {
        tempoEasyFrom = (int) (1000.0 / (29.54 + 5.000663 * (vdot * 0.7) - 0.007546 * Math.pow(vdot * 0.7, 2)) * 60.0);
    }

    public static void setTempoEasyToFromVdot(Double vdot) {
        tempoEasyTo = (int) (1000.0 / (29.54 + 5.000663 * (vdot * 0.62) - 0.007546 * Math.pow(vdot * 0.62, 2)) * 60.0);
    }

    public static void setTempoIntervalFromVdot(Double vdot) {
        // Two seconds are added after truncation, so this pace is slightly slower than the formula
        // alone.
        tempoInterval = (int) (1000.0 / (29.54 + 5.000663 * (vdot * 0.98) - 0.007546 * Math.pow(vdot * 0.98, 2)) * 60.0) + 2;
    }

    public static void setTempoRepetitionFromVdot(Double vdot) {
        // The fraction rises linearly from 1.03 at vdot 30 by 0.1 per 55 points, so vdot 85 gives
        // 1.13.
        var percent = 1.03 + 0.1 * (vdot - 30.0) / 55.0;
        // Rounds up with Math.ceil, whereas the other vdot setters truncate.
        tempoRepetition = (int) Math.ceil((1000.0 / (29.54 + 5.000663 * (vdot * percent) - 0.007546 * Math.pow(vdot * percent, 2)) * 60.0));
    }

    public static void setTempoFiveFromVdot(Double time, Double distance) {
        tempoFive = countDistance(5, time, distance);
    }

    public static void setTempoTenFromVdot(Double time, Double distance) {
        tempoTen = countDistance(10, time, distance);
    }

    public static void setTempoHalfFromVdot(Double time, Double distance) {
        tempoHalf = countDistance(21.1, time, distance);
    }

    public static void setTempoFullFromVdot(Double time, Double distance) {
        tempoFull = countDistance(42.2, time, distance);
    }

    // pace over targetDistance predicted from a result of time over distance (exponent 1.06)
    private static Integer countDistance(double targetDistance, Double time, Double distance) {
        // Example with distance 5000 and time 20, target 10: 2^1.06 is about 2.085, times 20 gives
        // 41.70, divided by 10 and times 60 gives 250.2, rounded to 250 (4:10).
        return (int) Math.round(Math.pow(targetDistance * 1000 / distance, 1.06) * time / targetDistance * 60);
    }
}
