package kd.macc.sca.algox.utils;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algox.DataSetX;
import kd.bos.algox.MapFunction;
import kd.bos.algox.RowX;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * Debug logging of the rows of a DataSet or DataSetX: the rows whose debug column holds the debug value (or
 * all rows) are written, under a title, to the log and to the message handler. The data itself is left as is.
 */
public final class DataSetXLogUtil {

    private static final Log logger = LogFactory.getLog(DataSetXLogUtil.class);

    private DataSetXLogUtil() {
    }

    /**
     * Logs the rows whose colName equals colValue as they pass; returns ds itself when there is nothing to
     * watch (no value, or no such column), else a pass-through node that must stay in the pipeline.
     */
    public static DataSetX logDataSetX(DataSetX ds, String colName, String colValue, String title,
            IInfoMsgHandler handler) {
        if (StringUtils.isEmpty(colValue) || StringUtils.isEmpty(colName)
                || ds.getRowMeta().getFieldIndex(colName, false) < 0) {
            return ds;
        }
        return ds.map(new LogMapFunction(colName, colValue, title, handler));
    }

    /**
     * Logs the rows of ds whose colName equals colValue; reads a copy, so ds stays usable.
     */
    public static void logDataSet(DataSet ds, String colName, String colValue, String title,
            IInfoMsgHandler handler) {
        if (ds == null || StringUtils.isEmpty(colValue) || StringUtils.isEmpty(colName)
                || ds.getRowMeta().getFieldIndex(colName, false) < 0) {
            return;
        }
        DataSet copy = ds.copy();
        RowMeta meta = copy.getRowMeta();
        int index = meta.getFieldIndex(colName);
        StringBuilder msg = new StringBuilder();
        for (Row row : copy) {
            if (colValue.equals(String.valueOf(row.get(index)))) {
                msg.append(rowText(meta, row, null)).append("\r\n");
            }
        }
        copy.close();
        write(title, msg, handler);
    }

    /**
     * Logs every row of ds (callers hand over a copy).
     */
    public static void logDataSet(DataSet ds, String title, IInfoMsgHandler handler) {
        if (ds == null) {
            return;
        }
        RowMeta meta = ds.getRowMeta();
        StringBuilder msg = new StringBuilder();
        for (Row row : ds) {
            msg.append(rowText(meta, row, null)).append("\r\n");
        }
        write(title, msg, handler);
    }

    /**
     * The rows of an iterable in a list, so that they can be walked more than once.
     */
    public static List<RowX> getListFromIterable(Iterable<RowX> rows) {
        List<RowX> list = new ArrayList<>();
        for (RowX row : rows) {
            list.add(row);
        }
        return list;
    }

    private static void write(String title, StringBuilder rows, IInfoMsgHandler handler) {
        if (rows.length() == 0) {
            return;
        }
        String msg = "\r\n" + title + "\r\n" + rows;
        logger.info(msg);
        if (handler != null) {
            handler.dealInfoMsg(msg);
        }
    }

    private static String rowText(RowMeta meta, Row row, RowX rowX) {
        StringBuilder text = new StringBuilder("{");
        String[] names = meta.getFieldNames();
        for (int i = 0; i < names.length; i++) {
            if (i > 0) {
                text.append(", ");
            }
            text.append(names[i]).append('=').append(row != null ? row.get(i) : rowX.get(i));
        }
        return text.append('}').toString();
    }

    /** Pass-through map that writes each watched row under the title. */
    private static final class LogMapFunction extends MapFunction {

        private static final long serialVersionUID = 1L;

        private final String colName;

        private final String colValue;

        private final String title;

        private final IInfoMsgHandler handler;

        LogMapFunction(String colName, String colValue, String title, IInfoMsgHandler handler) {
            this.colName = colName;
            this.colValue = colValue;
            this.title = title;
            this.handler = handler;
        }

        @Override
        public RowX map(RowX row) {
            if (colValue.equals(String.valueOf(row.get(sourceRowMeta.getFieldIndex(colName))))) {
                write(title, new StringBuilder(rowText(sourceRowMeta, null, row)), handler);
            }
            return row;
        }

        @Override
        public RowMeta getResultRowMeta() {
            return sourceRowMeta;
        }
    }
}
