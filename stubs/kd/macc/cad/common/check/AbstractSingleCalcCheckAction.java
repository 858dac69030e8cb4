// Stand-in for the sibling module's kd.macc.cad.common.check.AbstractSingleCalcCheckAction: the base of
// one check item of the calculation check framework. The runner hands each check the shared context
// through check(..), which gives the check a fresh result holder, runs doCheck and returns the holder.
package kd.macc.cad.common.check;

public abstract class AbstractSingleCalcCheckAction {
    private CalcCheckContext context;
    private SingleCalcCheckContext singleCheckContext;

    /**
     * Runs this check once against the given context and returns its own result (pass, summary and
     * detail rows).
     */
    public SingleCalcCheckContext check(CalcCheckContext context) {
        this.context = context;
        this.singleCheckContext = new SingleCalcCheckContext();
        doCheck();
        return singleCheckContext;
    }

    protected abstract void doCheck();

    public CalcCheckContext getContext() {
        return context;
    }

    public SingleCalcCheckContext getSingleCheckContext() {
        return singleCheckContext;
    }

    /** The algo key of one query of this check: the check's class name and the suffix. */
    public String getAlgoKey(String suffix) {
        return getClass().getName() + "." + suffix;
    }
}
