package lorvoro.sdr.javasdr;

import lorvoro.sdr.javasdr.exceptions.SDRException;

final class EngineDownconverter extends EngineNode {

	EngineDownconverter(SDRRunnerNative runner, SDRFilter filter) {
		super(runner, filter);
	}

	@Override
	void setParam(int index, long val1, long val2, Object obj) throws SDRException {
	}

	@Override
	void setString(int index, String val, long val2) throws SDRException {
	}

	@Override
	void setFloats(int index, float[] array, int size) throws SDRException {
	}

	@Override
	Block process(Block in) {
		return in;
	}
}
