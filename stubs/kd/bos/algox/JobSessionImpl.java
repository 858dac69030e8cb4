// Part of the stand-in for the platform's AlgoX engine (not platform code): the JobSession behind
// AlgoX.createSession. Everything runs in process, on the calling thread, when commit is called.
package kd.bos.algox;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import kd.bos.algo.AlgoException;
import kd.bos.algo.DataSet;
import kd.bos.algo.Input;
import kd.bos.algo.RowMeta;
import kd.bos.algo.input.DataSetInput;
import kd.bos.algo.input.OrmInput;
import kd.bos.algo.output.DataSetOutput;
import kd.bos.algo.output.Output;
import standin.MemDataSet;

class JobSessionImpl implements JobSession {
    private final String name;
    /** Registered sinks in registration order. */
    private final List<DataSetXImpl> outputNodes = new ArrayList<>();
    private final List<Output> outputs = new ArrayList<>();
    /** Output id -> its RowMeta and rows, filled by commit. */
    private final Map<String, RowMeta> resultMetas = new HashMap<>();
    private final Map<String, List<Object[]>> results = new HashMap<>();

    JobSessionImpl(String name) {
        this.name = name;
    }

    @Override
    public DataSetX fromInput(Input... inputs) {
        if (inputs == null || inputs.length == 0) {
            throw new IllegalArgumentException("AlgoX session " + name + ": fromInput needs an input");
        }
        RowMeta[] metas = new RowMeta[inputs.length];
        List<Supplier<DataSet>> opens = new ArrayList<>(inputs.length);
        for (int i = 0; i < inputs.length; i++) {
            Input input = inputs[i];
            if (input instanceof DataSetInput) {
                DataSet ds = ((DataSetInput) input).getDataSet();
                metas[i] = ds.getRowMeta();
                opens.add(() -> ds);
            } else if (input instanceof OrmInput) {
                // The query runs at commit; its layout is needed now (explicit RowMeta, else one run of the query).
                OrmInput orm = (OrmInput) input;
                metas[i] = orm.getRowMeta() != null ? orm.getRowMeta() : orm.open().getRowMeta();
                opens.add(orm::open);
            } else {
                throw new IllegalArgumentException("AlgoX session " + name + ": unsupported input " + input);
            }
        }
        if (inputs.length == 1) {
            return new DataSetXImpl(this, metas[0], () -> DataSetXImpl.rowsOf(opens.get(0).get()));
        }
        // several inputs: the union of their rows, as DataSet.union gives it
        DataSet[] empties = new DataSet[inputs.length - 1];
        for (int i = 1; i < inputs.length; i++) {
            empties[i - 1] = DataSetXImpl.mem(metas[i], new ArrayList<>());
        }
        RowMeta meta = DataSetXImpl.mem(metas[0], new ArrayList<>()).union(empties).getRowMeta();
        return new DataSetXImpl(this, meta, () -> {
            DataSet[] others = new DataSet[inputs.length - 1];
            for (int i = 1; i < inputs.length; i++) {
                others[i - 1] = DataSetXImpl.mem(metas[i], DataSetXImpl.rowsOf(opens.get(i).get()));
            }
            return DataSetXImpl.rowsOf(DataSetXImpl.mem(metas[0], DataSetXImpl.rowsOf(opens.get(0).get())).union(others));
        });
    }

    void register(DataSetXImpl node, Output output) {
        outputNodes.add(node);
        outputs.add(output);
    }

    /** Runs every registered output in order. The timeout is not watched: the work runs on this thread. */
    @Override
    public void commit(int timeout, TimeUnit unit) {
        try {
            for (int i = 0; i < outputs.size(); i++) {
                DataSetXImpl node = outputNodes.get(i);
                List<Object[]> rows = node.rows();
                Output output = outputs.get(i);
                if (output instanceof DataSetOutput) {
                    DataSetOutput dso = (DataSetOutput) output;
                    resultMetas.put(dso.getId(), dso.getRowMeta() != null ? dso.getRowMeta() : node.getRowMeta());
                    results.put(dso.getId(), rows);
                }
            }
        } catch (AlgoException e) {
            throw e;
        } catch (Exception e) {
            throw new AlgoException(e);
        }
    }

    @Override
    public DataSet readDataSet(String outputId) {
        List<Object[]> rows = results.get(outputId);
        if (rows == null) {
            throw new AlgoException("AlgoX session " + name + ": no committed output " + outputId);
        }
        List<Object[]> copy = new ArrayList<>(rows.size());
        for (Object[] row : rows) {
            copy.add(row.clone());
        }
        return new MemDataSet(resultMetas.get(outputId), copy);
    }

    @Override
    public String toString() {
        return "JobSession(" + name + ")";
    }
}
