/*
 * Implements AcceptFilter by rejecting every node type: each of the eight accept overloads returns
 * false for any argument, null included.
 */
package com.apptimize;

public class NoneMatchingVisitor implements AcceptFilter {

	@Override
	public boolean accept(ExperimentAssignment experimentAssignment) {
		return false;
	}

	@Override
	public boolean accept(TestRecord experimentInfo) {
		return false;
	}

	@Override
	public boolean accept(VisualChange model) {
		return false;
	}

	@Override
	public boolean accept(ExperimentDefinition action) {
		return false;
	}

	@Override
	public boolean accept(AbVariant method) {
		return false;
	}

	@Override
	public boolean accept(VariantInfo location) {
		return false;
	}

	@Override
	public boolean accept(ExperimentConfig visitor) {
		return false;
	}

	@Override
	public boolean accept(VariableValueRecord app) {
		return false;
	}

}
