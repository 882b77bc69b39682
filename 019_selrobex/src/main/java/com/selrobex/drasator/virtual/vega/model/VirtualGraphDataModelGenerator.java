/*
 * Builds a SHACL data model from the mappings of a list of virtual graphs. For each graph,
 * getClassesByTermMap reads classes from constant rdf:type predicate-object maps, keyed by subject
 * map. Every other constant predicate on a typed subject becomes a property whose range is a class
 * or a datatype. Two options steer generate: one decides whether classes and properties are
 * created in the builder, the other whether provenance statements are added. A fresh Builder is
 * made per call and writes into the caller's DataModelBuilder, which is also returned.
 */
package com.selrobex.drasator.virtual.vega.model;

import com.selrobex.common.base.Options;
import com.selrobex.drasator.icv.shacl.SHACL;
import com.selrobex.drasator.prov.ProvVocabulary;
import com.selrobex.drasator.virtual.ExtendedVirtualGraph;
import com.selrobex.drasator.virtual.api.admin.VirtualGraphInfo;
import com.selrobex.drasator.virtual.vega.mapping.ConstantTermMap;
import com.selrobex.drasator.virtual.vega.mapping.R2RMLUtils;
import com.selrobex.drasator.virtual.vega.mapping.TermMap;
import com.selrobex.drasator.virtual.vega.mapping.TriplesMap;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Multimap;
import com.drasator.catalog.DcatVocabulary;
import com.drasator.model.DataModelBuilder;
import com.drasator.model.DataModelFormat;
import com.drasator.model.DataModelGenerator;
import com.drasator.model.DataModelGeneratorOptions;
import com.drasator.model.DataModelVocabulary;
import com.drasator.stark.BNode;
import com.drasator.stark.IRI;
import com.drasator.stark.Literal;
import com.drasator.stark.Values;
import com.drasator.stark.vocabs.RDF;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class VirtualGraphDataModelGenerator implements DataModelGenerator {

    private final List<ExtendedVirtualGraph> vgs;

    public VirtualGraphDataModelGenerator(List<ExtendedVirtualGraph> vgs) {
        this.vgs = vgs;
    }

    @Override
    public DataModelFormat getFormat() {
        return DataModelFormat.SHACL;
    }

    @Override
    public DataModelBuilder generate(DataModelBuilder model, Options options) {
        // Classes and properties are only created when the input format is VIRTUAL; the provenance
        // flag is independent, so both, either or neither kind of output may be written.
        boolean createModel = options.get(DataModelGeneratorOptions.INPUT_FORMAT).equals(DataModelFormat.VIRTUAL);
        boolean includeProv = options.get(DataModelGeneratorOptions.INCLUDE_PROVENANCE_VIRTUAL);
        return new Builder(createModel, includeProv, model).generate();
    }

    /**
     * Inner, non-static class so that generate can read the enclosing generator's list of graphs;
     * it keeps only the two flags and the target builder.
     */
    private class Builder {

        private final boolean mCreateModel;
        private final boolean mIncludeProv;        
        private final DataModelBuilder mModel;
        
        public Builder(boolean createModel, boolean includeProv,
                       DataModelBuilder model) {
            this.mCreateModel = createModel;
            this.mIncludeProv = includeProv;            
            this.mModel = model;
        }

        public DataModelBuilder generate() {

            for (ExtendedVirtualGraph vg: vgs) {
                VirtualGraphInfo info = VirtualGraphInfo.toVirtualGraphInfo(vg);
                IRI vgIri = Values.iri(info.getIri());
                Literal vgName = Values.literal(info.getName());
                IRI vgType = Values.iri("tag:drasator:api:model:dataService:type:", vg.getVirtualGraphType());
                // The service IRI is keyed by graph name alone, so two graphs with the same name
                // end up describing one data service node.
                IRI dataService = Values.iri("tag:drasator:api:model:dataService:", "virtual:" + info.getName());
                
                if (mIncludeProv) {
                    mModel.addStatement(Values.statement(vgIri, RDF.TYPE, DataModelVocabulary.VIRTUAL_GRAPH));
                    mModel.addStatement(Values.statement(vgIri, RDF.TYPE, ProvVocabulary.Entity));   
                    mModel.addStatement(Values.statement(vgIri, DataModelVocabulary.NAME, vgName));
                    mModel.addStatement(Values.statement(vgIri, DataModelVocabulary.SOURCE, dataService));
                    mModel.addStatement(Values.statement(dataService, RDF.TYPE, DcatVocabulary.DATA_SERVICE_CLASS));
                    mModel.addStatement(Values.statement(dataService, DcatVocabulary.TYPE, vgType));
                }
                
                // Computed once per graph and used twice: for the set of classes, and later by
                // addProperty to resolve both subject and object classes.
                Multimap<TermMap, IRI> classesByTM = getClassesByTermMap(vg);
                // Copied into a set because several subject maps, or repeated rdf:type maps, can
                // yield the same class IRI; each class is then declared and linked to its graph
                // only once per graph.
                new HashSet<>(classesByTM.values()).forEach(classIri -> {
                    if (mCreateModel) {
                        mModel.newClass(classIri.toString());
                    }
                    if (mIncludeProv) {
                        mModel.addStatement(Values.statement(classIri, DataModelVocabulary.SOURCE, vgIri));
                    }
                });
                                
                // Only triples maps whose subject map has at least one class qualify. rdf:type is
                // skipped because it already produced the classes, and non-constant predicates are
                // skipped because addProperty casts the predicate to ConstantTermMap.
                vg.getTriplesMaps().stream()
                    .filter(tm -> classesByTM.containsKey(tm.getSubjectMap()))
                    .forEach(tm -> tm.getPredicateObjectMaps().entries().stream()
                    								.filter(pom -> pom.getKey().getType() == TermMap.TermMapType.CONSTANT)
                    								.filter(pom -> !((ConstantTermMap) pom.getKey()).getConstant().equals(RDF.TYPE))
                    								.forEach(pom -> addProperty(classesByTM, vgIri, tm, pom.getKey(), pom.getValue())));                
            }
            
            return mModel;
        }

        /**
         * Adds one property per class of the subject map. If the object is IRI-typed, the range is
         * each class found for the object term map, looked up by term map equality; if none are
         * found, nothing is added. If the object is a literal, its datatype is the range. Other
         * objects add nothing. Example: subject typed ex:Person and ex:Agent, object map equal to
         * a subject map typed ex:Org, gives two nodes, Person to Org and Agent to Org.
         */
        private void addProperty(Multimap<TermMap, IRI> classesByTermMap,
                                 IRI vg,
                                 TriplesMap tm, TermMap prop, TermMap obj) {
            TermMap sub = tm.getSubjectMap();
            // The predicate constant is cast to IRI, so a constant predicate must hold an IRI.
            IRI propIri = (IRI) ((ConstantTermMap) prop).getConstant();
            Collection<IRI> subClasses = classesByTermMap.get(sub);
            subClasses.forEach(sc -> {
                IRI objectDataType = obj.getDataType();
                if (objectDataType.equals(R2RMLUtils.RR.IRI)) {
                    classesByTermMap.get(obj).forEach(oc -> { 
                        addPropertyNode(mModel, vg, sc, propIri, oc, SHACL._class);
                    });
                } else if (obj.isLiteral()) {
                    addPropertyNode(mModel, vg, sc, propIri, objectDataType,SHACL.datatype);
                }                
            });
        }

        private void addPropertyNode(DataModelBuilder model,
                                     IRI vg, 
                                     IRI subjectClass, IRI property, IRI object,
                                     IRI objTypeProperty) {
            
            if (mCreateModel) {
                // The subject class is requested again here, and the property range is set from
                // the class or datatype IRI as a string.
                mModel.newClass(subjectClass.toString()).newProperty(property.toString()).range(object.toString());
            }

            if (mIncludeProv) {
                // The random UUID makes every call create a distinct blank node, so repeated calls
                // add separate property shapes rather than merging into one.
                String bNodeId = String.join("_", "vgprov", vg.localName(), subjectClass.localName(), property.localName(),  subjectClass.localName(), UUID.randomUUID().toString());
                
                BNode propNode = Values.bnode(bNodeId);   
                
                // The four statements form one property shape: a link from the class, sh:path, the
                // source graph, and either sh:class or sh:datatype, chosen by the caller.
                model.addStatement(Values.statement(subjectClass, SHACL.property, propNode));
                model.addStatement(Values.statement(propNode, SHACL.path, property ));
                model.addStatement(Values.statement(propNode, DataModelVocabulary.SOURCE, vg));
                model.addStatement(Values.statement(propNode, objTypeProperty, object));                                
            } 
        }

        /**
         * Keys are subject maps and values are class IRIs from constant rdf:type objects; non-IRI
         * constants such as literals are dropped. Subject maps without a type never become keys,
         * which the filter in generate relies on. ArrayListMultimap keeps duplicate values.
         */
        private Multimap<TermMap, IRI> getClassesByTermMap(ExtendedVirtualGraph vg) {
            Multimap<TermMap, IRI> classesByTermMap = ArrayListMultimap.create();
            vg.getTriplesMaps().forEach(tm -> {
                                            tm.getPredicateObjectMaps()
                                    				.entries()
                                    				.stream()
                                    				.filter(pom -> pom.getKey().getType() == TermMap.TermMapType.CONSTANT)
                                    				.filter(pom -> ((ConstantTermMap) pom.getKey()).getConstant().equals(RDF.TYPE))
                                    				.map(Map.Entry::getValue)
                                    				.filter(ptm -> ptm.getType() == TermMap.TermMapType.CONSTANT)
                                    				.map(ptm -> (ConstantTermMap) ptm)
                                    				.map(ct -> ct.getConstant())
                                    				.filter(value -> value instanceof IRI)
                                    				.map(v -> (IRI) v)
                                    				.forEach(classIri -> classesByTermMap.put((TermMap) tm.getSubjectMap(), classIri));
                                        });              
            return classesByTermMap;
        }
    }
}
