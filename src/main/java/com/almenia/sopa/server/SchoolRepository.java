/*
 * Keeps classrooms and their alumni in memory and offers create, read, update and delete for both.
 * The constructor seeds two classrooms. Ids come from two counters that start at 1 and only
 * increase, so a deleted id is never handed out again. Lookups of unknown ids throw a client
 * SoapFault. Every alumnus write first checks that its classroom exists, and deleting a classroom
 * also deletes its alumni.
 */
package com.almenia.sopa.server;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

public class SchoolRepository {

    private static final Logger LOG = Logger.getLogger(SchoolRepository.class.getName());

    /**
     * Records are immutable, so an update stores a new record under the same id.
     */
    public record Classroom(int id, String name) {
    }

    public record Alumnus(int id, int classroomId, String name, int age) {
    }

    /**
     * Insertion order is kept, so listings follow creation order; an update reuses the key and
     * keeps the entry in its position.
     */
    private final Map<Integer, Classroom> classrooms = new LinkedHashMap<>();
    private final Map<Integer, Alumnus> alumni = new LinkedHashMap<>();
    /**
     * The counter increases on each create and is never decremented.
     */
    private int nextClassroomId = 1;
    private int nextAlumnusId = 1;

    /**
     * The seed is classroom 1 "1A" with alumni ids 1–5 aged 10, and classroom 2 "2B" with alumni
     * ids 6–15 aged 11.
     */
    public SchoolRepository() {
        var a = createClassroom("1A");
        for (var name : List.of("Ana", "Bogdan", "Carmen", "Dan", "Elena"))
            createAlumnus(a.id(), name, 10);

        var b = createClassroom("2B");
        for (var name : List.of("Florin", "Gabriela", "Horia", "Ioana", "Jianu",
                "Laura", "Mihai", "Nicoleta", "Ovidiu", "Paula"))
            createAlumnus(b.id(), name, 11);

        LOG.info("Seeded %d classrooms, %d alumni".formatted(classrooms.size(), alumni.size()));
    }

    public List<Classroom> listClassrooms() {
        // Returns a copy, so changes to the list do not reach the map.
        return new ArrayList<>(classrooms.values());
    }

    public Classroom getClassroom(int id) {
        var classroom = classrooms.get(id);
        if (classroom == null) throw SoapFault.client("Classroom " + id + " not found");
        return classroom;
    }

    public Classroom createClassroom(String name) {
        var classroom = new Classroom(nextClassroomId++, name);
        classrooms.put(classroom.id(), classroom);
        LOG.info("Created " + classroom);
        return classroom;
    }

    public Classroom updateClassroom(int id, String name) {
        // Called only to throw a not-found fault, so an unknown id is not created by the put.
        getClassroom(id);
        var classroom = new Classroom(id, name);
        classrooms.put(id, classroom);
        LOG.info("Updated " + classroom);
        return classroom;
    }

    public void deleteClassroom(int id) {
        getClassroom(id);
        classrooms.remove(id);
        // Cascades the delete: every alumnus that points at the removed classroom is removed from
        // the live map view.
        alumni.values().removeIf(a -> a.classroomId() == id);
        LOG.info("Deleted classroom " + id + " and its alumni");
    }

    public List<Alumnus> getClassroomAlumni(int classroomId) {
        // A missing classroom gives a fault, while an existing one with no alumni gives an empty
        // list.
        getClassroom(classroomId);
        return alumni.values().stream()
                .filter(a -> a.classroomId() == classroomId)
                .toList();
    }

    public Alumnus getAlumnus(int id) {
        var alumnus = alumni.get(id);
        if (alumnus == null) throw SoapFault.client("Alumnus " + id + " not found");
        return alumnus;
    }

    public Alumnus createAlumnus(int classroomId, String name, int age) {
        getClassroom(classroomId);
        var alumnus = new Alumnus(nextAlumnusId++, classroomId, name, age);
        alumni.put(alumnus.id(), alumnus);
        LOG.info("Created " + alumnus);
        return alumnus;
    }

    public Alumnus updateAlumnus(int id, int classroomId, String name, int age) {
        // Both checks run before the put, so moving an alumnus to a missing classroom fails and
        // leaves the stored record unchanged.
        getAlumnus(id);
        getClassroom(classroomId);
        var alumnus = new Alumnus(id, classroomId, name, age);
        alumni.put(id, alumnus);
        LOG.info("Updated " + alumnus);
        return alumnus;
    }

    public void deleteAlumnus(int id) {
        getAlumnus(id);
        alumni.remove(id);
        LOG.info("Deleted alumnus " + id);
    }
}
