package org.talvira.jdsvm;

/**
 * The process jobs of this part's Jdsvm.
 */
public class JdsvmTest extends JdsvmCases {
}
