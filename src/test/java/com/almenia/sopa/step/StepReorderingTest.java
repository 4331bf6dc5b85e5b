/*
 * Tests StepRepository.moveReordering and move, which reorder the steps of a test case by
 * renumbering its step-N folders, including moving in a step from another test case. names lists
 * folder:name pairs in the order TestCaseRepository gives them. The paths in steps point to
 * folders, not to particular steps, so after each renumbering they hold different steps.
 */
package com.almenia.sopa.step;

import com.almenia.sopa.Fixtures;
import com.almenia.sopa.Fx;
import com.almenia.sopa.soap.SoapVersion;
import com.almenia.sopa.testcase.TestCaseRepository;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;

class StepReorderingTest {

    @TempDir
    Path folder;

    /**
     * Builds a line such as step-1:A step-2:B from each step's folder name and the name stored in
     * its step.yml.
     */
    static String names(Path testCase) throws Exception {
        var names = new ArrayList<String>();
        for (var step : TestCaseRepository.getPathsOfContainedSteps(testCase)) {
            names.add(step.getParent().getFileName() + ":" + StepRepository.get(step).getName());
        }
        return String.join(" ", names);
    }

    @Test
    void stepsMoveAboveOrBelowOthersAndToTheEndRenumberingTheirFolders() throws Exception {
        Fx.start();
        var project = Fixtures.project(folder.resolve("school"), null, SoapVersion.ONE_ONE);
        var first = Fixtures.testCase(project, testCase -> {});
        var steps = new ArrayList<Path>();
        for (var name : List.of("A", "B", "C", "D")) {
            steps.add(Fixtures.step(first, step -> step.setName(name)));
        }
        var other = Fixtures.step(Fixtures.testCase(project, testCase -> {}), step -> step.setName("E"));

        // D (step-4) goes above B (step-2), and the folders are renumbered to A D B C.
        StepRepository.moveReordering(steps.get(3), steps.get(1), true);
        assertEquals("step-1:A step-2:D step-3:B step-4:C", names(first));
        // steps.get(3) is still step-4, which now holds C, so A moves below C, giving D B C A.
        StepRepository.moveReordering(steps.get(0), steps.get(3), false);
        assertEquals("step-1:D step-2:B step-3:C step-4:A", names(first));
        // E comes from the other test case and goes above step-1 (now D): the result has five
        // folders, and the test case E left is empty.
        StepRepository.moveReordering(other, steps.get(0), true);
        assertEquals("step-1:E step-2:D step-3:B step-4:C step-5:A", names(first));
        assertEquals("", names(other.getParent().resolveSibling("testcase.yml")));

        // step-2 (now D) is sent to the end as step-6 and nothing is renumbered, which leaves a
        // gap at step-2.
        StepRepository.move(steps.get(1), first);
        assertEquals("step-1:E step-3:B step-4:C step-5:A step-6:D", names(first));
        // the last one stays where it is
        StepRepository.move(first.resolveSibling("step-6/step.yml"), first);
        assertEquals("step-1:E step-3:B step-4:C step-5:A step-6:D", names(first));
    }
}
