package org.talvira.jdsvm;

/**
 * This part's engine: it serves XML-RPC on 8080 whatever -port says.
 */
public class JdsvmMainTest extends EngineCases {
	protected int port() {
		// Fixed because this engine ignores -port, so no free port can be chosen.
		return 8080;
	}

	protected String[] startedPrograms() {
		return new String[] { "org.talvira.jdsvm.manager.ManagerSwing" };
	}
}
