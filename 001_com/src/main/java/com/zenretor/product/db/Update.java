/*
 * Narrows the return type of the shared update builder's methods to this subclass, so chained
 * update calls keep the product type. Each override delegates to the parent with the same
 * arguments and returns this; the one exception is pull, which forwards to a different overload.
 */
package com.zenretor.product.db;

public class Update extends com.zenretor.mongo.Update {

  /* Override methods specifying return value type */
	
	@Override
	public Update push(String path, Object value) {
		super.push(path, value);
		return this;
	}

	@Override
	public Update push(String path, Object value, String elementName) {
		super.push(path, value, elementName);
		return this;
	}

	@Override
	public Update pull(String path, Object value) {
		// Forwards to the three-argument parent overload with a null element name, not to the
		// two-argument parent method that it overrides.
		super.pull(path, value, null);
		return this;
	}

	@Override
	public Update pullAll(String path, Object value) {
		super.pullAll(path, value);
		return this;
	}

	@Override
	public Update setOpt(String path, Object value) {
		super.setOpt(path, value);
		return this;
	}

	@Override
	public Update setOpt(String path, Object value, String elementName) {
		super.setOpt(path, value, elementName);
		return this;
	}

	@Override
	public Update unset(String path) {
		super.unset(path);
		return this;
	}

	@Override
	public Update set(String path, Object value) {
		super.set(path, value);
		return this;
	}

	@Override
	public Update set(String path, Object value, String elementName) {
		super.set(path, value, elementName);
		return this;
	}

	@Override
	public Update inc(String path, int inc) {
		super.inc(path, inc);
		return this;
	}

	@Override
	public Update addToSet(String path, Object value) {
		super.addToSet(path, value);
		return this;
	}

	@Override
	public Update addToSet(String path, Object value, String elementName) {
		super.addToSet(path, value, elementName);
		return this;
	}
}
