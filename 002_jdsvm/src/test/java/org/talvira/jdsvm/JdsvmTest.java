package org.talvira.jdsvm;

/**
 * The process jobs of this part's Jdsvm, which comes before 001's on the
 * class path.
 */
public class JdsvmTest extends JdsvmCases {
}
