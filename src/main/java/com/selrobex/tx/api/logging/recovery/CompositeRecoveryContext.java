/*
 * Routes recovery calls to the first of several RecoveryContexts that reports owning a resource
 * id, checking them in iteration order. The convenience constructors place the required first
 * context ahead of the varargs ones and use MustRollback as the default policy when none is given;
 * all of them lead to the Iterable constructor. join, redo and undo throw RecoveryContextException
 * when no context owns the id, whereas the rollback policy lookup answers with the default policy
 * instead.
 */
package com.selrobex.tx.api.logging.recovery;

import com.selrobex.tx.api.FatalException;
import com.selrobex.tx.api.HeuristicRollbackException;
import com.selrobex.tx.api.IllegalTransactionStateException;
import com.selrobex.tx.api.Transaction;
import com.selrobex.tx.api.TransactionData;
import com.google.common.base.Charsets;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.util.Collections;

public final class CompositeRecoveryContext implements RecoveryContext {

    /**
     * The available recovery contexts
     */
    private final Iterable<RecoveryContext> mRecoveryContexts;

    /**
     * Returned by getRollbackPolicyForResource only when no wrapped context claims the id.
     */
    private final RollbackFailurePolicy mDefaultFailurePolicy;

    /**
     * Create a new recovery context using the given recovery context
     *
     * @param theContext the context
     */
    public CompositeRecoveryContext(final RecoveryContext theContext, final RecoveryContext... theRecoveryContexts) {
        // A null first context fails at once in checkNotNull; an empty varargs array becomes an
        // empty list, so the concatenation holds just that one context, and a non-empty array is
        // copied into a new list.
        this(RollbackFailurePolicy.MustRollback, Iterables.concat(Collections.singleton(Preconditions.checkNotNull(theContext)),
                                                                  theRecoveryContexts.length == 0 ? Collections.<RecoveryContext>emptyList() : Lists.newArrayList(theRecoveryContexts)));
    }

    /**
     * Create a new recovery context using the given recovery context
     *
     * @param theContext the context
     */
    public CompositeRecoveryContext(final RollbackFailurePolicy theDefaultFailurePolicy, final RecoveryContext theContext, final RecoveryContext... theRecoveryContexts) {
        this(theDefaultFailurePolicy, Iterables.concat(Collections.singleton(Preconditions.checkNotNull(theContext)),
                                                       theRecoveryContexts.length == 0 ? Collections.<RecoveryContext>emptyList() : Lists.newArrayList(theRecoveryContexts)));
    }

    /**
     * Create a new recovery context using the given recovery contexts
     *
     * @param theRecoveryContexts the recovery contexts
     */
    public CompositeRecoveryContext(final Iterable<RecoveryContext> theRecoveryContexts) {
        this(RollbackFailurePolicy.MustRollback, theRecoveryContexts);
    }

    public CompositeRecoveryContext(final RollbackFailurePolicy theDefaultFailurePolicy, final Iterable<RecoveryContext> theRecoveryContexts) {
        // The iterable is stored as given and walked again on every lookup, so a collection that
        // changes later changes which contexts are searched.
        mRecoveryContexts = theRecoveryContexts;
        mDefaultFailurePolicy = theDefaultFailurePolicy;
    }

    /**
     * Linear search: when two contexts both claim an id, the earlier one wins. Returns null rather
     * than throwing, so each caller chooses its own reaction.
     */
    private RecoveryContext get(final byte[] theId) {
        for (RecoveryContext aContext : mRecoveryContexts) {
            if (aContext.hasResource(theId)) {
                return aContext;
            }
        }

        return null;
    }

    /**
     * Uses the same scan as get, answering true as soon as any context claims the id and false for
     * an empty collection.
     */
    @Override
    public boolean hasResource(final byte[] theId) {
        for (RecoveryContext aContext : mRecoveryContexts) {
            if (aContext.hasResource(theId)) {
                return true;
            }
        }

        return false;
    }

    @Override
    public void join(final byte[] theId, final Transaction theTransaction) throws RecoveryContextException, IllegalTransactionStateException, FatalException, HeuristicRollbackException {

        Preconditions.checkNotNull(theId, "Cannot have a null id");
        Preconditions.checkNotNull(theTransaction, "Transaction cannot be null");

        final RecoveryContext aContext = get(theId);

        if (aContext == null) {
            // The id bytes are decoded as UTF-8 only for the message; bytes that are not valid
            // UTF-8 show up as replacement characters.
            throw new RecoveryContextException("Unknown resource with id: " +  new String(theId, Charsets.UTF_8));
        }

        aContext.join(theId, theTransaction);

    }

    @Override
    public Optional<RollbackFailurePolicy> getRollbackPolicyForResource(final byte[] theId) {

        Preconditions.checkNotNull(theId, "Cannot have a null id");

        RecoveryContext aContext = get(theId);

        if (aContext == null) {
            // Unlike join, redo and undo, an unknown id is not an error here; with the
            // constructors that take no policy it answers Optional.of(MustRollback).
            return Optional.of(mDefaultFailurePolicy);
        }

        // Delegates as is, so the owning context's answer, even an absent one, is returned without
        // falling back to the default.
        return aContext.getRollbackPolicyForResource(theId);

    }

    @Override
    public void redo(final byte[] theId, final Iterable<TransactionData> theChanges) throws RecoveryContextException {

        Preconditions.checkNotNull(theId, "Cannot have a null id");
        Preconditions.checkNotNull(theChanges, "Cannot have null changes");

        RecoveryContext aContext = get(theId);

        if (aContext == null) {
            throw new RecoveryContextException("Unknown resource with id: " +  new String(theId, Charsets.UTF_8));
        }

        aContext.redo(theId, theChanges);

    }

    @Override
    public void undo(final byte[] theId, final Iterable<TransactionData> theChanges) throws RecoveryContextException {

        Preconditions.checkNotNull(theId, "Cannot have a null id");
        Preconditions.checkNotNull(theChanges, "Cannot have null changes");

        RecoveryContext aContext = get(theId);

        if (aContext == null) {
            throw new RecoveryContextException("Unknown resource with id: " +  new String(theId, Charsets.UTF_8));
        }

        // The changes are passed through unchanged; any ordering, such as reversing them for undo,
        // is left to the owning context.
        aContext.undo(theId, theChanges);

    }
}
