package com.apptimize;

public class NoneMatchingVisitor implements AcceptFilter {

	@Override
	public boolean accept(ExperimentAssignment experimentAssignment) {
		return false;
	}

	@Override
	public boolean accept(ModelL experimentInfo) {
		return false;
	}

	@Override
	public boolean accept(ModelM model) {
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
	public boolean accept(ModelR location) {
		return false;
	}

	@Override
	public boolean accept(ExperimentConfig visitor) {
		return false;
	}

	@Override
	public boolean accept(ModelP app) {
		return false;
	}

}
