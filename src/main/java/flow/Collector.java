/*
 * Hands a flow's iterator to the subclass's emitAll, then passes the D3.b_2.c() marker through
 * unchanged and otherwise returns E_2.a.
 */
package flow;

import java.util.Iterator;

import C3.d_2;
import y3.E_2;

public abstract class Collector {
	public abstract Object emitAll(Iterator values, d_2 c);
	public abstract Object emit(Object value, d_2 c);
	
	public final Object collectAll(Flow flow, d_2 c) {
		Object result = emitAll(flow.iterator(), c);
		
		// pass the suspension marker on unchanged
		if (result == D3.b_2.c()) return result;
		return E_2.a;
	}
}
