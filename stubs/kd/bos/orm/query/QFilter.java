// Stand-in for the platform's kd.bos.orm.query.QFilter: PLACEHOLDER (type only) so that OrmInput compiles on
// the algo branch; the lead's QFilter replaces this file.
package kd.bos.orm.query;

import java.io.Serializable;

public class QFilter implements Serializable {
    private static final long serialVersionUID = 1L;
}
