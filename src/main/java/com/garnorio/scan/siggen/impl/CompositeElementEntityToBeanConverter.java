/*
 * Turns a flat list of composite nodes into a tree of bean copies. Each input node is wrapped in a
 * new bean whose kind follows its interface, and the copies are indexed by id. A single pass then
 * links each copy to its parent and picks out the one parentless element as the root. Malformed
 * input ends in an exception rather than a partial tree: duplicate ids, two roots, a leaf as root,
 * or a missing parent.
 */
package com.garnorio.scan.siggen.impl;

import com.garnorio.core.validation.impl.ValidationExceptionHandler;
import com.garnorio.scan.siggen.api.CompositeElementBean;
import com.garnorio.scan.siggen.api.CompositeLeafBean;
import com.garnorio.scan.siggen.api.ICompositeElement;
import com.garnorio.scan.siggen.api.ICompositeNode;
import com.garnorio.scan.siggen.i18n.ScanMessages;
import com.google.common.base.Function;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.Assert;

public class CompositeElementEntityToBeanConverter {

    private final Logger logger = LoggerFactory.getLogger(getClass());

    private final ValidationExceptionHandler validation;

    public CompositeElementEntityToBeanConverter(ValidationExceptionHandler validation) {
        this.validation = validation;
    }

    public ICompositeElement convert(List<? extends ICompositeNode> elems) {

        // Null and empty input both give a null tree without touching the validation handler.
        if (elems == null || elems.isEmpty()) {
            return null;
        }

        // Lists.transform returns a lazy view, so each input is copied when uniqueIndex walks the
        // view; reading the view again would make fresh copies.
        List<ICompositeNode> convertedList = Lists.transform(elems, new Function<ICompositeNode, ICompositeNode>() {
            @Override
            public ICompositeNode apply(ICompositeNode input) {
                // A null entry fails here with IllegalArgumentException before any linking.
                Assert.notNull(input);
                return convert(input);
            }
        });

        // Index the converted nodes by their id
        Map<Long, ICompositeNode> indexedMap = Maps.uniqueIndex(convertedList,
                new Function<ICompositeNode, Long>() {
                    @Override
                    public Long apply(ICompositeNode compElem) {
                        return compElem.getId();
                    }
                }
                );

        return convert(indexedMap);
    }

    /**
     * Builds the tree in one pass over the map. If no node has a null parent id, root stays null
     * and null is returned without an exception.
     */
    private ICompositeElement convert(Map<Long, ICompositeNode> nodeMap) {
        logger.debug("Convert {} ICompositeNode elements", nodeMap.size());
        CompositeElementBean root = null;
        for (ICompositeNode value : nodeMap.values()) {
            if (value.getParentId() == null) {
                if (root != null) {
                    // this exception happens if a second element with a null parent id is passed
                    throw validation.createValidationException(ScanMessages.COMPOSITE_ELEMENT_DUPLICATE_ROOT_ERROR,
                            root.getId(), value.getId());
                }
                if (value instanceof ICompositeElement) {
                    // The cast holds because convert(ICompositeNode) wraps every ICompositeElement
                    // in a CompositeElementBean.
                    root = (CompositeElementBean) value;
                } else {
                    throw validation.createValidationException(ScanMessages.COMPOSITE_LEAF_DEFINED_AS_ROOT_ERROR,
                            value.getId());
                }
            } else {
                // The lookup uses the indexed copies, so children are attached to the new beans,
                // not to the inputs. A parent id that names a leaf fails this cast with
                // ClassCastException.
                CompositeElementBean parent = (CompositeElementBean) nodeMap.get(value.getParentId());
                if (parent == null) {
                    throw validation.createValidationException(ScanMessages.COMPOSITE_NONEXISTING_PARENT_REFERENCE_ERROR,
                            value.getId());
                }
                if (value instanceof CompositeElementBean) {
                    parent.addChild((CompositeElementBean) value);
                } else if (value instanceof CompositeLeafBean) {
                    parent.addLeafChild(value);
                } else {
                    throw validation.createValidationException(ScanMessages.COMPOSITE_ELEMENT_ERROR, value.getId());
                }
            }
        }
        return root;
    }

    /**
     * Any ICompositeElement becomes a CompositeElementBean and every other node becomes a
     * CompositeLeafBean, which fixes the types the linking pass relies on.
     */
    private ICompositeNode convert(ICompositeNode node) {
        ICompositeNode result = null;
        if (node instanceof ICompositeElement) {
            result = new CompositeElementBean((ICompositeElement) node);
        } else {
            result = new CompositeLeafBean(node);
        }
        return result;
    }
}
