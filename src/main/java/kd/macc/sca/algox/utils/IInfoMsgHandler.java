package kd.macc.sca.algox.utils;

/**
 * Receives the debug and info messages of a calculation (for example the rows logged by DataSetXLogUtil).
 */
public interface IInfoMsgHandler {

    void dealInfoMsg(String msg);
}
